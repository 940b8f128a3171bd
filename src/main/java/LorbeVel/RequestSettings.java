package LorbeVel;

import java.util.Vector;

public class RequestSettings
{
	/**
	 * The default payload is a shared constant, while setPayload stores a copy.
	 */
	private byte[] payload = ConfigurableProcessor.DEFAULT_BYTES;
	private int timeout = 0;
	private String prefix = "";
	private String suffix = "";
	private String namespace = "";
	private String version = "";
	private String edmType = "";

	private String keyColumn = "";
	private String tableName = "";
	private String columnName = "";

	private String userName = "";
	private String password = "";
	private String token = "";
	/**
	 * The host name can be set but is never returned by this class.
	 */
	private String hostName = "";
	private String endpoint = "";
	private boolean enabled = false;
	private String title = "";
	private String description = "";
	/**
	 * The items vector is returned and stored by reference, so callers share it.
	 */
	private Vector items = new Vector();

	RequestSettings ()
	{
	}

	public String getTitle ()
	{
		return title;
	}

	public void setTitle (String title)
	{
		this.title = title;
	}

	public String getDescription ()
	{
		return description;
	}

	public void setDescription (String description)
	{
		this.description = description;
	}

	public byte[] getPayload ()
	{
		return payload;
	}

	public void setPayload (byte[] payload)
	{
		this.payload = StringUtil.copy(payload);
	}

	public String getPrefix ()
	{
		return prefix;
	}

	public void setPrefix (String prefix)
	{
		this.prefix = prefix;
	}

	public String getSuffix ()
	{
		return suffix;
	}

	public void setSuffix (String suffix)
	{
		this.suffix = suffix;
	}

	public Vector getItems ()
	{
		return items;
	}

	public void setItems (Vector items)
	{
		this.items = items;
	}

	public String getNamespace ()
	{
		return namespace;
	}

	public void setNamespace (String namespace)
	{
		this.namespace = namespace;
	}

	public String getVersion ()
	{
		return version;
	}

	public void setVersion (String version)
	{
		this.version = version;
	}

	public String getEdmType ()
	{
		return edmType;
	}

	public void setEdmType (String edmEntity)
	{
		this.edmType = edmEntity;
	}

	public int getTimeout()
	{
		return timeout;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public String getKeyColumn() {
		return keyColumn;
	}

	public void setKeyColumn(String keyColumn) {
		this.keyColumn = keyColumn;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}

//EOF
