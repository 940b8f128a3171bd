package LorbeVel;

import java.sql.Types;

/**
 * 按数据类型编号选择格式化程序；格式参数会传给所选格式化程序的 formatValue。
 *
 * @throws ConnectorException 不支持的数据类型编号。
 */
    class DataTypeFormatter extends ValueFormatterBase
    {
        private String formatArg;
        private int dataType;
        private BaseFormatter formatter;

        /**
         * The formatter is picked here, so an unsupported type fails at construction and never
         * later in format.
         */
        DataTypeFormatter(String formatArg, int dataType) throws ConnectorException
        {
            this.formatArg = formatArg;
            this.dataType = dataType;
            selectFormatter();
        }

        private void selectFormatter() throws ConnectorException
        {
            switch (dataType) {
                case Types.BOOLEAN:
                    formatter = new BooleanFormatter();
                    break;
                // DATE and TIMESTAMP both use the date-time formatter.
                case Types.DATE:
                    formatter = new ScalarFunction();
                    break;
                case Types.TIMESTAMP:
                    formatter = new ScalarFunction();
                    break;
                default:
                    throw new ConnectorException("HttpadoUtils",
                            "Unsupported formatter for data type number " +
                                    StringUtils.intToString(dataType));
            }
        }

        public String format(String s) throws ConnectorException
        {
            // The single format argument is passed as a one-element array, even when it is null.
            String[] args = new String[] {formatArg};
            return formatter.formatValue(s, args);
        }

    }
