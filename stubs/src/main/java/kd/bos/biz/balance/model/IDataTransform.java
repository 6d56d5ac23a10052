/* Stand-in for the platform's balance data-transform extension: rows in, rows out. */
package kd.bos.biz.balance.model;

import kd.bos.algo.DataSet;

public interface IDataTransform {

    DataSet doTransform(DataSet srcData);
}
