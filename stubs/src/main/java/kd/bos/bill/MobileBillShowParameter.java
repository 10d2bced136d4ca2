// Stands in for the platform class kd.bos.bill.MobileBillShowParameter.
package kd.bos.bill;

public class MobileBillShowParameter extends BillShowParameter {
}
