/*
 * Step strategies; VOTE steps accept only ALL, ANY, MAJORITY or VETO.
 */
package cloud.alvelor.base.flow.model;

public enum Strategy {
    SEQUENTIAL, ONE_OF_N,
    ALL, ANY, MAJORITY, VETO
}
