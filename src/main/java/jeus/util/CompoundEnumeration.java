package jeus.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Lists the elements of the given enumerations in turn: all of the first, then all of the
 * second, and so on.
 */
public class CompoundEnumeration implements Enumeration {
	private Enumeration[] enums;
	private int index = 0;

	public CompoundEnumeration(Enumeration[] enums) {
		this.enums = enums;
	}

	public boolean hasMoreElements() {
		while (index < enums.length) {
			if (enums[index].hasMoreElements())
				return true;
			index++;
		}
		return false;
	}

	public Object nextElement() {
		if (!hasMoreElements())
			throw new NoSuchElementException();
		return enums[index].nextElement();
	}
}
