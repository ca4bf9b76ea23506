/*
 * The three kinds of target an Assignee's type can take.
 */
package cloud.alvelor.base.flow.model;

public enum AssigneeType { USER, ROLE, DEPT }
