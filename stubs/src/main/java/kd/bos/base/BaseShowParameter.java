// Stands in for the platform class kd.bos.base.BaseShowParameter.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
