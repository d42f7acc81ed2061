package jcc.loglib.vschema;

import jcc.loglib.schema.LogRecordsTableSchema;

public class LogRecordsTableSet extends SchemaSet<LogRecordsTableSchema> {
}
