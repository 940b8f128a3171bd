package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * 过程列表
 **/
final class ProcedureListing extends MetadataSourceBase {

    /**
     * 参数列表
     */
    private final RoutineDefinitionBuilder paramList;

    /**
     * 创建一个过程列表
     *
     * @param bindingList  列表
     * @param connectionInfo 信息
     */
    public ProcedureListing(BindingList bindingList, ColumnSpec[] connectionInfo) throws Exception {
        super(bindingList, connectionInfo);
        this.paramList = new RoutineDefinitionBuilder();
    }

    @Override
    public ResultSet2 execute() throws Exception {
        List records = new ArrayList();
        for(NameTypePair pair : this.getBindings().entries) {
            // If fetching procedures fails, the error is logged and that entry contributes no
            // rows, so one failing entry does not abort the listing.
            Procedure[] groups = new Procedure[0];
            try {
                groups = pair.type.listProcedures((String) null, (String) null);
            } catch(Exception e) {
                if(this.reportSink != null) {
                    this.reportSink.logNamedMessage(0, this.label, StringUtils.errorMessage(e));
                }
            }
            for(Procedure group : groups) {
                // If fetching parameters fails, the routine is still listed, with an empty
                // parameter list.
                Parameter2[] paramArr = new Parameter2[0];
                try {
                    paramArr = pair.type.listProcedureParameters(null, null, group.getName());
                } catch(Exception e) {
                    if(this.reportSink != null) {
                        this.reportSink.logNamedMessage(0, this.label, StringUtils.errorMessage(e));
                    }
                }
                // A single RoutineDefinitionBuilder is reused across rows. It must be reset with this
                // routine's name and parameters before buildRoutineRow reads it.
                this.paramList.setRoutineName(group.getName());
                this.paramList.setParameters(paramArr);
                ConnectionProperties record = this.buildRoutineRow(pair, group, this.paramList);
                records.add(record);
            }
        }
        return new ListResult(columns, records, source);
    }

    /**
     * 创建例程记录
     *
     * @param nameTypePair 名称类型
     * @param procedure    过程
     * @param paramList    参数列表
     */
    private ConnectionProperties buildRoutineRow(NameTypePair nameTypePair, Procedure procedure, RoutineDefinitionBuilder paramList) throws ODataException {
        // Apart from db, name, specific_name, param_list and comment, every field is a fixed
        // value. created and modified are both the current time, formatted like "2024-01-31
        // 13:05:09".
        ConnectionProperties record = RecordFactory.createEmpty();
        /* lower case */
        //db
        record.put("db", nameTypePair.name);
        //name                      - 例程的名称
        record.put("name", procedure.getName());
        //type                      - PROCEDURE 或 FUNCTION
        record.put("type", "PROCEDURE");
        //specific_name             - 与 name 相同
        record.put("specific_name", procedure.getName());
        //language                  - 例程语言
        record.put("language", "SQL");
        //sql_data_access           - NO_SQL, CONTAINS_SQL, READS_SQL_DATA, MODIFIES_SQL_DATA
        record.put("sql_data_access", "READS_SQL_DATA");
        //is_deterministic          - 其值为 “YES” 表示例程是确定的，为 “NO”  则表示例程不是确定的
        record.put("is_deterministic", "NO");
        //security_type             - DEFINER 或 INVOKER
        record.put("security_type", "DEFINER");
        //param_list                - 参数列表
        record.put("param_list", paramList.build());
        //body                      - 过程体的定义 即BEGIN......END间的语句
        record.put("body", "BEGIN \r\n END");
        //definer                   - 创建例程的用户
        record.put("definer", "admin@localhost");
        //created                   - 创建例程的时间
        record.put("created", DateTimeValue.now().format("yyyy-MM-dd HH:mm:ss"));
        //modified                  - 上一次修改例程的时间
        record.put("modified", DateTimeValue.now().format("yyyy-MM-dd HH:mm:ss"));
        //returns                   - 如果该例程是一个函数，则返回值的定义；否则为空字符串
        record.put("returns", "");
        //body_utf8                 - 使用UTF8的body属性
        record.put("body_utf8", "BEGIN \r\n END");
        //sql_mode                  - 例程创建时的sql_mode
        record.put("sql_mode", "STRICT_TRANS_TABLES,NO_AUTO_CREATE_USER,NO_ENGINE_SUBSTITUTION");
        //comment                   - 解释说明
        record.put("comment", procedure.getComment());
        //character_set_client      - 创建时的会话字符集
        record.put("character_set_client", "utf8");
        //collation_connection      - 创建时的连接排列规则
        record.put("collation_connection", "utf8_general_ci");
        //database_collation        - 例程数据库的排列规则
        record.put("database_collation", "utf8_general_ci");
        return record;
    }
}
