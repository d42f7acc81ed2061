package jcc.loglib.vschema;

import jcc.loglib.schema.TaskMainSchema;

public class TaskMainSet extends SchemaSet<TaskMainSchema> {
}
