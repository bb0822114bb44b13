/*
 * Splits a query-string style buffer into a name-to-value map for getParam lookups; setBuffer must
 * come before parse.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Request params handler
 * 
 */
public final class RequestParams
{
	private HashMap params = new HashMap();
	private ByteBuffer buffer;

	public final void setBuffer(ByteBuffer in)
	{
		this.buffer = in;
	}

	public final void parse()
	{
		String parseStr = null;
		if (this.buffer != null)
		{
			parseStr = new String(buffer.array());
		}
		if (parseStr != null && parseStr.indexOf("=") != -1)
		{
			String nvps[] = parseStr.split("&");
			for (int i = 0; i < nvps.length; i++)
			{
				if (nvps[i].indexOf("=") != -1)
				{
					// Here a= maps a to an empty string, a=b=c is skipped, and a later duplicate
					// name overwrites an earlier one.
					String nv[] = nvps[i].split("=");
					if (nv.length > 0)
					{
						if (nv.length == 2)
						{
							this.params.put(nv[0], nv[1]);
						}
						else if (nv.length == 1)
						{
							this.params.put(nv[0], "");
						}
					}
				}
			}
		}
	}

	public final String getParam(String key)
	{
		return (String) this.params.get(key);
	}
}
