// Stands in for the platform class kd.bos.bill.IBillWebApiPlugin.
package kd.bos.bill;

public interface IBillWebApiPlugin {
}
