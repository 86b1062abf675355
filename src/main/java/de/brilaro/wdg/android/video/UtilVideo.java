/*
 * Copies decoded media samples into direct byte buffers so their bytes outlive the source buffer,
 * reusing a caller's buffer when it is large enough. EOS is a shared, empty end-of-stream sample.
 */
package de.brilaro.wdg.android.video;

import com.brilaro.wdg.Scalar;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class UtilVideo
{
	private UtilVideo()
	{
		
	}
	
	public static DecodedSample copy(DecodedSample sample)
	{
		return copy(sample, null);
	}
	
	/**
	 * The bytes from the source's position to its limit are copied. The source must have a mark
	 * set, because reset() throws InvalidMarkException otherwise.
	 */
	public static DecodedSample copy(DecodedSample sample, ByteBuffer reusableBuf)
	{
		int srcSize = sample.getBuffer().limit() - sample.getBuffer().position();
		ByteBuffer buf = null;
		// The buffer is reused only when it is non-null and its capacity holds the data. For
		// example, 100 bytes fit a 128-byte buffer, but 200 bytes get a new allocation.
		if (srcSize <= (reusableBuf == null ? 0 : reusableBuf.capacity()) && reusableBuf != null)
		{
			buf = reusableBuf;
			
			buf.clear();
			buf.mark();
			buf.limit(srcSize);
		}
		else
		{
			buf = ByteBuffer.allocateDirect(srcSize);
		}
		
		// Marking at position 0 lets the later reset rewind to the first copied byte.
		buf.mark();
		buf.limit(buf.capacity());
		
		buf.put(sample.getBuffer());
		
		// reset src to its mark
		sample.getBuffer().reset();
		
		// If 100 bytes were copied, the result has position 0 and limit 100.
		buf.limit(buf.position());
		buf.reset();
		return new GenericDecodedSample(buf, sample.getPresentationTime(),
				sample.getType());
	}
	
	private static class GenericDecodedSample implements DecodedSample
	{
		private final ByteBuffer mBuffer;

		private final Scalar<Scalar.UnitTime> mTime;
		private final SampleType mType;

		public GenericDecodedSample(ByteBuffer buffer,
				Scalar<Scalar.UnitTime> presentationTime, SampleType type)
		{
			super();
			mBuffer = buffer;
			mTime = presentationTime;
			mType = type;
		}

		@Override
		public Scalar<Scalar.UnitTime> getPresentationTime()
		{
			return mTime;
		}

		@Override
		public ByteBuffer getBuffer()
		{
			return mBuffer;
		}

		@Override
		public SampleType getType()
		{
			return mType;
		}

	}
	
	public static final DecodedSample EOS;
	static
	{
		// The zero-capacity buffer has no readable bytes, and its time is zero microseconds.
		ByteBuffer buffer = ByteBuffer.allocateDirect(0);
		
		buffer.mark();
		buffer.limit(0);
		
		EOS = new GenericDecodedSample(buffer,
				Scalar.UnitTime.time(0.0, Scalar.UnitTime.MICROSECONDS),
				DecodedSample.SampleType.EndOfStream);
	}
}
