/*
 * The four states a FlowInstance's required status field can take.
 */
package cloud.alvelor.base.flow.model;

public enum InstanceStatus { RUNNING, COMPLETED, TERMINATED, WITHDRAWN }
