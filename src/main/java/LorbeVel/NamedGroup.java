package LorbeVel;

import java.util.List;

/**
 * A named list of value holders; the list is stored as given, not copied.
 */
class NamedGroup
{
    private String name;
    private List<ValueHolder> items;

    public List<ValueHolder> getItems()
    {
        return items;
    }

    public void setItems(List<ValueHolder> items)
    {
        this.items = items;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }
}
