/*
 * Calls verify on a GaltaVikCAServer for one host with an account name, two certificate values and
 * a role flag, then prints the integer result.
 */
package test;

import com.galtavik.intf.GaltaVikCAServer;
import org.bouncycastle.util.encoders.Base64;

public class SainfointfDemo
{

	public static void main(String[] args)
	{
		//保存连接地址			
		GaltaVikCAServer cs = new GaltaVikCAServer("192.168.0.103");		
						
		String accountName = "SuperAdmin";
		String accountEncryCert = "Example Widgets Inc.";
		String accountSignCert = "GLHhUrEqQmrOn9i5V5pETEVwDllZwqx6l/Tf8YyP8umYElq9cCG8zGeVxcEI3s42Akr/aKVceY8fSgS5PntjBkKm7nimjzOhbrMP+dClT3S0xpL9fPLksY1iSoS1KoSznV1Jz8tQ1Ts0CjEs3SDJkx8oflxC9+UvgM9Yzt7ADFM=";
		String accountRole = "1";
					
		// Only the name is Base64-encoded; parseBoolean yields false for "1", as it accepts only
		// "true" in any case.
		int result = cs.verify(Base64.encode(accountName.getBytes()), accountEncryCert.getBytes(), accountSignCert.getBytes(), Boolean.parseBoolean(accountRole));
		System.out.println(result);
				
	}
	

}
