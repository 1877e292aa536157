package valvirel.core.security.multipart;

import java.util.ArrayList;
import java.util.List;

import valvirel.core.utils.StringUtils;

/**
 * One part of a multipart/form-data body as {@link MultiPartDataParser} reads it: a form parameter
 * (a name and its value lines) or a file (a name, a file name, a content type and its bytes).
 */
public class MultiPartData {

	private String name;
	private String filename;
	private String contentType;
	/**
	 * Value lines accumulate, one entry per line, for as long as this part lives.
	 */
	private final List<String> paramValues = new ArrayList<String>();
	/**
	 * Never null, so the parser can append to it directly.
	 */
	private byte[] fileData = new byte[0];

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void addParamValue(String value) {
		paramValues.add(value);
	}

	public Iterable<String> getParamValues() {
		return paramValues;
	}

	/**
	 * This is the live array, not a copy.
	 */
	public byte[] getFileData() {
		return fileData;
	}

	public void setFileData(byte[] fileData) {
		this.fileData = fileData;
	}

	/**
	 * A form parameter: it has a name and no file name. The parser sets an absent
	 * "filename=" as an empty string.
	 */
	public boolean isParamType() {
		return !StringUtils.isNullOrEmpty(name) && StringUtils.isNullOrEmpty(filename);
	}

	/**
	 * A file: it has a file name.
	 */
	public boolean isFileType() {
		return !StringUtils.isNullOrEmpty(filename);
	}

	/**
	 * A part with a name and an empty file name is a parameter. A part with any file name is a
	 * file, even when the name is empty.
	 */
	public boolean isParamOrFileType() {
		return isParamType() || isFileType();
	}
}
