package by.peltelin.fiscal.hidapi.token.param;

/**
 * Версия токена.
 *
 */
public class DeviceVersion {
	/**
	 * Components are kept as passed; negative values are not rejected.
	 */
	private final int major;
	private final int minor;
	private final int patch;
	/**
	 * Конструктор
	 *
	 * @param major {@link #getMajor()}
	 * @param minor {@link #getMinor()}
	 * @param patch {@link #getPatch()}
	 */
	public DeviceVersion(int major, int minor, int patch) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
	}

	/**
	 * Minor is padded to two digits and patch to five, so 1, 2, 15 gives "1.02.00015"; wider
	 * values print in full, not cut.
	 */
	@Override
	public String toString() {
		return this.major + "." +
			String.format("%02d", this.minor) + "." +
			String.format("%05d", this.patch);
	}

	/**
	 * Возвращает значение major - основную версию.
	 * @return version major
	 */
	public int getMajor() {
		return major;
	}

	/**
	 * Возвращает значение minor - побочную версию.
	 * @return version minor
	 */
	public int getMinor() {
		return minor;
	}

	/**
	 * Возвращает значение patch - номер сборки.
	 * @return version patch
	 */
	public int getPatch() {
		return patch;
	}

	/**
	 * Проверяет равенство значения major с заданным.
	 * @param v - заданное значение major
	 * @return true если значение major равно заданному
	 */
	public boolean majorEquals(int v) {
		// Like every comparison below, this looks at one component only and ignores the others.
		return this.major == v;
	}

	/**
	 * Проверяет равенство значения minor с заданным.
	 * @param v - заданное значение minor
	 * @return true если значение minor равно заданному
	 */
	public boolean minorEquals(int v) {
		return this.minor == v;
	}

	/**
	 * Проверяет равенство значения patch с заданным.
	 * @param v - заданное значение patch
	 * @return true если значение patch равно заданному
	 */
	public boolean patchEquals(int v) {
		return this.patch == v;
	}

	/**
	 * Проверяет, что значение major больше заданного.
	 * @param v - заданное значение major
	 * @return true если значение major больше заданного
	 */
	public boolean majorMoreThan(int v) {
		// Not a version ordering: to test "newer than 1.2" combine majorMoreThan(1) ||
		// (majorEquals(1) && minorMoreThan(2)).
		return this.major > v;
	}

	/**
	 * Проверяет, что значение minor больше заданного.
	 * @param v - заданное значение minor
	 * @return true если значение minor больше заданного
	 */
	public boolean minorMoreThan(int v) {
		return this.minor > v;
	}

	/**
	 * Проверяет, что значение patch больше заданного.
	 * @param v - заданное значение patch
	 * @return true если значение patch больше заданного
	 */	
	public boolean patchMoreThan(int v) {
		return this.patch > v;
	}

	/**
	 * Проверяет, что значение major меньше заданного.
	 * @param v - заданное значение major
	 * @return true если значение major меньше заданного
	 */
	public boolean majorLessThan(int v) {
		return this.major < v;
	}

	/**
	 * Проверяет, что значение minor меньше заданного.
	 * @param v - заданное значение minor
	 * @return true если значение minor меньше заданного
	 */
	public boolean minorLessThan(int v) {
		return this.minor < v;
	}

	/**
	 * Проверяет, что значение patch меньше заданного.
	 * @param v - заданное значение patch
	 * @return true если значение patch меньше заданного
	 */
	public boolean patchLessThan(int v) {
		return this.patch < v;
	}
}
