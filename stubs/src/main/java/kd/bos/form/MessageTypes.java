// Stands in for the platform class kd.bos.form.MessageTypes.
package kd.bos.form;

public enum MessageTypes {
    Default, Commit, Notification
}
