/* Stand-in for the platform's simple (one column) property interface. */
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
