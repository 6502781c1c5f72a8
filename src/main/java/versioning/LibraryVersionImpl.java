/*
 * Immutable name and version pair with value equality.
 */
package versioning;

final class LibraryVersionImpl extends LibraryVersion {
    private final String libraryName;
    private final String version;

    @Override
    public String getLibraryName() {
        return this.libraryName;
    }

    @Override
    public String getVersion() {
        return this.version;
    }

    /**
     * Both values are required and a null throws NullPointerException naming the field, so equals
     * and hashCode can dereference them without checks.
     */
    LibraryVersionImpl(String libraryName, String version) {
        if (libraryName == null) {
            throw new NullPointerException("Null libraryName");
        }
        this.libraryName = libraryName;
        if (version != null) {
            this.version = version;
            return;
        }
        throw new NullPointerException("Null version");
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Compares with any LibraryVersion through its getters, so equal pairs match across
        // implementations.
        if (obj instanceof LibraryVersion) {
            LibraryVersion other = (LibraryVersion) obj;
            return this.libraryName.equals(other.getLibraryName()) && this.version.equals(other.getVersion());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Combines both hashes, so equal name and version always give equal hashes, as equals
        // requires.
        return ((this.libraryName.hashCode() ^ 1000003) * 1000003) ^ this.version.hashCode();
    }

    @Override
    public String toString() {
        return "LibraryVersion{libraryName=" + this.libraryName + ", version=" + this.version + "}";
    }
}
