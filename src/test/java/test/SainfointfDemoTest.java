package test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * 运行示例: SuperAdmin 没有证书, 故打印 210. Runs the example: SuperAdmin has no certificate, so it prints 210.
 */
class SainfointfDemoTest {

	@Test
	void demoPrintsTheCodeOfItsAccount() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			SainfointfDemo.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String[] lines = printed.toString().trim().split("\\R");
		assertEquals("210", lines[lines.length - 1]);
	}
}
