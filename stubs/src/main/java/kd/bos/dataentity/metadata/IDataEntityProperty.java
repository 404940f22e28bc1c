// Stand-in for the host platform (kd.bos API): a field of a form, known here by its name.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
