/* Stand-in for the platform's business-flow (bill link) row: the linked row's id. */
package kd.bos.entity.botp.runtime;

public class BFRow {

    private final BFRowId id;

    public BFRow(BFRowId id) {
        this.id = id;
    }

    public BFRowId getId() {
        return id;
    }
}
