package jcc.manager;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.Test;

public class StartTest {
	@AfterClass
	public static void stop() {
		Install.stop();
	}

	@Test
	public void managerStarts() throws Exception {
		assertNotNull(Install.manager());
	}
}
