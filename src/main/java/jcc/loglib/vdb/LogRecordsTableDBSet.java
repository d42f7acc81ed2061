package jcc.loglib.vdb;

import jcc.loglib.vschema.LogRecordsTableSet;

public class LogRecordsTableDBSet extends LogRecordsTableSet {
}
