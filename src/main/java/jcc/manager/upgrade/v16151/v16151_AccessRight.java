package jcc.manager.upgrade.v16151;

import jcc.manager.upgrade.v10094.v10094_AccessRight;

/* The 1.6.151 access right: same record as 1.0.094. */
public class v16151_AccessRight extends v10094_AccessRight {
}
