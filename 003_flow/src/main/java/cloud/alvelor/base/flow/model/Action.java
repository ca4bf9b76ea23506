/*
 * The twelve action kinds a HistoryRecord's required action field can hold.
 */
package cloud.alvelor.base.flow.model;

public enum Action {
    START, COMPLETE,
    APPROVE, VOTE,
    REJECT,
    ADD_SIGN, WITHDRAW, TRANSFER, CIRCULATE,
    TERMINATE, CANCEL,
    DONE_VOIDED
}
