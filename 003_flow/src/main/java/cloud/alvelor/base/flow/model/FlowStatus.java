/*
 * Lifecycle states a FlowDefinition's required status field can take.
 */
package cloud.alvelor.base.flow.model;

public enum FlowStatus { DRAFT, ACTIVE, DEPRECATED }
