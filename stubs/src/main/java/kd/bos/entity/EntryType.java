// Stands in for the platform class kd.bos.entity.EntryType.
package kd.bos.entity;

/**
 * The row type of an entry.
 */
public class EntryType extends EntityType {

    private static final long serialVersionUID = 1L;

    public EntryType(String name) {
        super(name);
    }
}
