package LorbeVel;

public class FileOperationNames {

	public enum Operation {

		DOWNLOAD_FILE,
		GET_FILE_STATUS,
		LIST_STATUS,
		LIST_STATUS_BATCH,
		GET_CONTENT_SUMMARY,
		GET_FILE_CHECKSUM,
		GET_HOME_DIRECTORY,
		GET_DELEGATION_TOKEN,
		GET_TRASH_ROOT,
		GET_X_ATTRS,
		LIST_X_ATTRS,
		CHECK_ACCESS,
		GET_ALL_STORAGE_POLICY,
		GET_SNAPSHOT_DIFF,
		GET_SNAPSHOT_TABLE_DIRECTORY_LIST,
		GET_FILE_BLOCK_LOCATIONS,

		UPLOAD_FILE,
		MK_DIRS,
		CREATE_SYMLINK,
		RENAME,
		SET_REPLICATION,
		SET_OWNER,
		SET_PERMISSION,
		SET_TIMES,
		RENEW_DELEGATION_TOKEN,
		CANCEL_DELEGATION_TOKEN,
		CREATE_SNAPSHOT,
		RENAME_SNAPSHOT,
		SET_X_ATTR,
		REMOVE_X_ATTR,
		SET_STORAGE_POLICY,

		APPEND_TO_FILE,
		CONCAT,
		TRUNCATE,
		UNSET_STORAGE_POLICY,

		DELETE,
		DELETE_SNAPSHOT
	}

	/**
	 * Maps an operation to its request name; operations with no case return an empty string.
	 */
	public static String nameOf(Operation type) {
		switch (type) {
		case DOWNLOAD_FILE:
			return "OPEN";
		case GET_FILE_STATUS:
			return "GETFILESTATUS";
		case LIST_STATUS:
			return "LISTSTATUS";
		case GET_HOME_DIRECTORY:
			return "GETHOMEDIRECTORY";
		case GET_TRASH_ROOT:
			return "GETTRASHROOT";
		case GET_FILE_CHECKSUM:
			return "GETFILECHECKSUM";
		case GET_CONTENT_SUMMARY:
			return "GETCONTENTSUMMARY";
		case CONCAT:
			return "CONCAT";
		case TRUNCATE:
			return "TRUNCATE";
		case APPEND_TO_FILE:
			return "APPEND";
		case UPLOAD_FILE:
			return "CREATE";
		case SET_PERMISSION:
			return "SETPERMISSION";
		case SET_OWNER:
			return "SETOWNER";
		case RENAME:
			return "RENAME";
		case MK_DIRS:
			return "MKDIRS";
		case CREATE_SYMLINK:
			return "CREATESYMLINK";
		case CREATE_SNAPSHOT:
			return "CREATESNAPSHOT";
		case RENAME_SNAPSHOT:
			return "RENAMESNAPSHOT";
		case DELETE_SNAPSHOT:
			return "DELETESNAPSHOT";
		case DELETE:
			return "DELETE";

		}
		// Reached by operations not listed, such as LIST_STATUS_BATCH and SET_TIMES.
		return "";
	}

}
