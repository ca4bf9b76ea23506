/*
 * Outcomes of a finished Task; metrics tag a null outcome as CANCELED.
 */
package cloud.alvelor.base.flow.model;

public enum TaskOutcome { APPROVED, REJECTED, TRANSFERRED }
