package jcc.loglib.vschema;

import jcc.loglib.schema.DevicelogSchema;

public class DevicelogSet extends SchemaSet<DevicelogSchema> {
}
