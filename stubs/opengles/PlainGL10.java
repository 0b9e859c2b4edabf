// Stand-in for the device's OpenGL ES (javax.microedition.khronos.opengles.GL10), which is not rebuilt
// here: it draws nothing. glClear fills its frame with the glClearColor colour and glReadPixels
// answers with that colour as RGBA bytes; every other call does nothing.
package opengles;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class PlainGL10 implements InvocationHandler
{
	private final byte[] mClearColour = {0, 0, 0, (byte)255};
	private byte[] mFrameColour = {0, 0, 0, (byte)255};

	public static GL10 create()
	{
		return (GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, new PlainGL10());
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
	{
		switch (method.getName())
		{
			case "glClearColor":
				for (int c = 0; c < 4; c++)
					mClearColour[c] = (byte)Math.round(Math.max(0f, Math.min(1f, (Float)args[c])) * 255f);
				break;
			case "glClear":
				if (((Integer)args[0] & GL10.GL_COLOR_BUFFER_BIT) != 0)
					mFrameColour = mClearColour.clone();
				break;
			case "glReadPixels":
				IntBuffer pixels = (IntBuffer)args[6];
				// Ignores x, y, format and type; a real GL10 honours them.
				int pixel = ByteBuffer.wrap(mFrameColour).order(ByteOrder.nativeOrder()).getInt();
				for (int i = (Integer)args[2] * (Integer)args[3]; i > 0; i--)
					pixels.put(pixel);
				break;
			default:
				break;
		}
		return method.getReturnType() == int.class ? Integer.valueOf(0) : null;
	}
}
