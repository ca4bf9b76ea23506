/*
 * The three states a Task's required status field can take.
 */
package cloud.alvelor.base.flow.model;

public enum TaskStatus { PENDING, DONE, CANCELED }
