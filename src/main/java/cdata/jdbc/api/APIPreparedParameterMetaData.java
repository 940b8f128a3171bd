package cdata.jdbc.api;

import LorbeVel.AbstractParameterMetaData;
import LorbeVel.ColumnList2;
import LorbeVel.Parameter;

import java.sql.ParameterMetaData;
import java.util.List;

/**
 * Adds nothing to the shared prepared parameter metadata; the parameters and columns go straight
 * to the base class.
 */
public class APIPreparedParameterMetaData extends AbstractParameterMetaData implements ParameterMetaData
{
    public APIPreparedParameterMetaData(
        List<Parameter> parameters, 
        ColumnList2 columnList) 
        throws java.sql.SQLException {
        super(parameters, columnList);
    }
}
