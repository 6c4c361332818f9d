// Stand-in of the kd.bos platform: the type of a bill, with its bill number field.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    private final String billNo;

    public BillEntityType(String name, String billNo, String... fields) {
        super(name, fields);
        this.billNo = billNo;
    }

    public String getBillNo() {
        return billNo;
    }
}
