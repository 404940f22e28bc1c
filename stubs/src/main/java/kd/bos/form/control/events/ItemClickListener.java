// Stand-in for the host platform (kd.bos API): hears toolbar item clicks.
package kd.bos.form.control.events;

public interface ItemClickListener {

    default void itemClick(ItemClickEvent evt) {
    }
}
