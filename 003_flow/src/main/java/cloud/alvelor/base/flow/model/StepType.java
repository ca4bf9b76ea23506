/*
 * The three step kinds; Step validates each with its own branch.
 */
package cloud.alvelor.base.flow.model;

public enum StepType { APPROVE, VOTE, END }
