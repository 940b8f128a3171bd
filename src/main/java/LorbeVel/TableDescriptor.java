package LorbeVel;

import java.util.List;

/**
 * Name and priority are fixed at construction. The other fields stay null until set, and the lists
 * are stored as given, not copied.
 */
class TableDescriptor {


    // - Fields -

    private String name;
    private int priority;


    private String description;
    private List<TableItem> items;
    private List<ObjectArrayHolder> entries;

    public String getName() {
        return this.name;
    }

    public int getPriority() {
        return this.priority;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public List<TableItem> getItems() {
        return this.items;
    }

    public void setItems(List<TableItem> items) {
        this.items = items;
    }

    public List<ObjectArrayHolder> getEntries() {
        return this.entries;
    }

    public void setEntries(List<ObjectArrayHolder> value) {
        this.entries = value;
    }


    // - Constructors -

    public TableDescriptor(String name, int priority) {
        this.name = name;
        this.priority = priority;
    }
}
