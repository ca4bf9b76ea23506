/*
 * The two opinions a VoteRecord can store.
 */
package cloud.alvelor.base.flow.model;

public enum VoteOpinion { AGREE, DISAGREE }
