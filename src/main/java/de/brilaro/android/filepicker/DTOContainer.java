/*
 * Holds one entry as either a loaded DTO or a missing id with an optional error. The two private
 * constructors keep exactly one of these forms. Equality and hashing use the id alone, so loaded
 * and missing containers for the same id compare equal.
 */
package de.brilaro.android.filepicker;

import std.Err;
import std.Optional;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

public class DTOContainer {
	private final Optional<DTO> dto;
	private final Optional<Err> err;
	private final Id id;




	public static DTOContainer CreateOk(DTO dto) {
		return new DTOContainer(dto);
	}


	public static DTOContainer CreateMissing(Id id) {
		return new DTOContainer(id, Optional.<Err> none());
	}


	public static DTOContainer CreateMissing(Id id, Err err) {
		return new DTOContainer(id, Optional.<Err> some(err));
	}


	private DTOContainer(DTO dto) {
		this.dto = Optional.some(dto);
		this.err = Optional.none();
		// The id is read from the DTO's DTId attribute, so a loaded DTO needs that attribute to be
		// present.
		this.id = dto.get(DTId.class).get();
	}


	private DTOContainer(Id id, Optional<Err> err) {
		this.id = id;
		this.err = err;
		this.dto = Optional.none();
	}


	public Optional<DTO> getDto() {
		return dto;
	}


	public Optional<Err> getErr() {
		return err;
	}


	public Id getId() {
		return id;
	}
	
	@Override
	public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DTOContainer)) return false;

        DTOContainer that = (DTOContainer) o;

        // Compares ids null-safely: two null ids are equal, and a single null id is not equal to a
        // non-null one.
        return !(id != null ? !id.equals(that.id) : that.id != null);

    }
	
	// equality is defined by the id only, so the hash must be as well
	@Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

}
