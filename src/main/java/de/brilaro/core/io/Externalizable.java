package de.brilaro.core.io;

import java.io.IOException;

/**
 * Objects implementing this interface can be externalized. Please note, that
 * there is no default no-arg constructor requirement when using the
 * O | R mapping engine.
 * <p>
 * It should be written and read the same ways.
 * 
 * @param <In>
 * @param <Out>
 */
public interface Externalizable<In, Out> {

	/**
	 * read must consume fields in the same order and format that write produced them.
	 */
	public void write(Out out) throws IOException;

	public void read(In in) throws IOException;
}
