package unnamed;

/** One address-book contact: name, e-mail and the mobile, home and office numbers. */
public final class MessageBuilder {

	public String name;
	public String email;
	public String mobile;
	public String home;
	public String office;

	/** The number of the kind a page asks for: 1 home, 2 office, otherwise the mobile. */
	public String getNumber(int attrId) {
		String n = attrId == 1 ? home : attrId == 2 ? office : mobile;
		if (StringUtil.isEmpty(n)) n = StringUtil.firstNonEmpty(new String[] { mobile, home, office });
		return n;
	}
}
