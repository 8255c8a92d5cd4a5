// Stand-in for the host application's contract API: only what the plug-in calls.
package com.mendix.cognitiveservices.contracts.texttospeech;

import java.nio.ByteBuffer;
import java.util.List;

public class Audio {
	public final List<ByteBuffer> buffers;

	public Audio(List<ByteBuffer> buffers) {
		this.buffers = buffers;
	}
}
