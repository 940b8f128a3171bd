package LorbeVel;

/**
 * Entry metadata read from and written to ItemRef. Which fields are present depends on the bits
 * flags and the format version.
 */
public class FileHandle implements Cloneable {
  /**
   * compressedSize, offset and modTime are multiplied by this on read and divided on write. A
   * stored 5 becomes 5000 in memory and is written back as 5.
   */
  public static long timeScale = 1000L;

	int bits = 0;
	int method = 1;
	boolean isDirectory = false;
	boolean isLink = false;

	long externalAttributes = 0L;
	long uncompressedSize = 0L;
  String path = "";
  String comment = "";

	int type = 0;
	long compressedSize = 0L;
	int crc = 0;
	long modTime = 0L;
	int internalAttributes = 0;
	long offset = 0L;
	int flags = 0;
	String symlinkTarget = "";
	
	int versionMadeBy = 0;
	int diskStart = 0;

	int diskNumber = 0;
  String linkName = "";
	int extraSize = 0;
  String fileName = "";
	

	
	
  FileHandle() {}

	FileHandle(ItemRef r, int version) {
    bits = r.readInt();
    if (version >= 4) {
      method = r.readShort();
      // From version 4 the entry kind comes from method (2 is a directory, 3 a link). Before that
      // it comes from the file-type bits of type.
      isDirectory = method == 2;
      isLink = method == 3;
    }
		if ((bits & 0x1) == 0x1)
			this.externalAttributes = r.readLong();
    if (version >= 6 && (bits & 0x400) == 0x400)
      this.uncompressedSize = r.readLong();   
		// deal with path & comment
    if (version < 4) {
      if ( (bits & 0x2) == 0x2) {
        // Before version 4, path and comment are stored as ints and kept here as decimal text.
        this.path = r.readInt() + "";
        this.comment = r.readInt() + "";
      }
    } else {
      if ((bits & 0x80) == 0x80) {
        this.path = r.readString();
        this.comment = r.readString();
      }
    }
		if ((bits & 0x4) == 0x4) {
			this.type = r.readInt();
			if (version < 4) {
				// 0xF000 masks the POSIX file-type field, where 0x4000 is a directory and 0xA000 a
				// symbolic link.
				this.isDirectory = (this.type & 0xF000) == 0x4000;
				this.isLink = (this.type & 0xF000) == 0xA000;
			}
		}
    // deal with sizes and times, etc.
    if (version < 4) {
      if ( (bits & 0x8) == 0x8) {
        // readInt widens to long before scaling, so the product cannot overflow int.
        this.compressedSize = (r.readInt()  * FileHandle.timeScale);
        this.offset = (r.readInt()  * FileHandle.timeScale);
      }
    } else {
      if ((bits & 0x8) == 0x8) {
        this.compressedSize = (r.readLong()  * FileHandle.timeScale);
        if ((bits & 0x100) == 0x100)
          this.crc = r.readInt();
      }
      if ((bits & 0x10) == 0x10) {
        this.modTime = (r.readLong() * FileHandle.timeScale);
        if ((bits & 0x100) == 0x100)
          this.internalAttributes = r.readInt();
      }
      if ((bits & 0x20) == 0x20) {
        this.offset = (r.readLong() * FileHandle.timeScale);
        if ((bits & 0x100) == 0x100)
          this.flags = r.readInt();
      }
      // This block is skipped on read and never written. The write masks clear 0x8000 so readers
      // do not expect it.
      if ((bits & 0x8000) == 0x8000) {
        r.readLong();
        if ((bits & 0x100) == 0x100)
          r.readInt();
      }
    }
    if (version >= 4) {
      if ((bits & 0x40) == 0x40)
        symlinkTarget = r.readString();
    }
    if (version >= 5) {
			if ((bits & 0x200) == 0x200) {
        versionMadeBy = r.readInt();
        if (version >= 6) {
          diskStart = r.readInt();
        }
      }
    }
    if (version >= 6) {
      if ((bits & 0x800) == 0x800)
        diskNumber = r.readShort();
      if ((bits & 0x1000) == 0x1000)
        linkName = r.readString();
      if ((bits & 0x2000) == 0x2000)
        extraSize = r.readInt();
      if ((bits & 0x4000) == 0x4000)
        fileName = r.readString();
    }
		// Attribute pairs are skipped, not kept. writeTo never writes them, and every version mask
		// clears bit 31.
		if ((bits & 0x80000000) == 0x80000000) {
			// skip attributes
			int count = r.readInt();
			for (int i = 0; i < count; i++) {
				r.readString();
				r.readString();
			}
		}
  }
  
	public void writeTo(ItemRef r, int version) {
    int bits = this.bits;
    if (version >= 6) {
      // The masks keep only flags whose fields are written for that version. 0x7BFD clears 0x2,
      // 0x400 and 0x8000, 0x03FD keeps 0x1-0x200 except 0x2, 0x01FD keeps 0x1-0x100 except 0x2,
      // and 0x000F keeps 0x1-0x8.
      bits = bits & 0x7BFD;
    } else if (version >= 5) {
      bits = bits & 0x03FD;
    } else if (version >= 4) {
    	bits = bits & 0x01FD;
    } else {
      bits = bits & 0x000F;
    }
    r.writeInt(bits);
    if (version >= 4)
      r.writeShort(method);
    
		if ((bits & 0x1) == 0x1)
			r.writeLong(this.externalAttributes);
    
    // deal with path & comment
    if (version < 4) {
  		if ( (bits & 0x2) == 0x2) {
        // An empty path or comment is replaced by "0" on this object itself. Text that is not an
        // int is written as 0.
        if (path.length() == 0) {
          path = "0";
        }
        if (comment.length() == 0) {
          comment = "0";
        }
        try {
          r.writeInt(Integer.parseInt(this.path));
        } catch (Exception ex) {
          r.writeInt(0);
        }
        try {
          r.writeInt(Integer.parseInt(this.comment));
        } catch (Exception ex) {
          r.writeInt(0);
        }
      }
    } else {
  		if ((bits & 0x80) == 0x80) {
  			r.writeString(this.path);
  			r.writeString(this.comment);
  		}
    }
    
		if ( (bits & 0x4) == 0x4)
			r.writeInt(this.type);
    
    // deal with sizes and times, etc.
    if (version < 4) {
  		if ( (bits & 0x8) == 0x8){
  			// The scaled-down value is narrowed to int for the pre-4 layout.
  			r.writeInt((int)(this.compressedSize / FileHandle.timeScale));
  			r.writeInt((int)(this.offset / FileHandle.timeScale));
  		}
    } else {
      if ((bits & 0x8) == 0x8) {
        r.writeLong(this.compressedSize / FileHandle.timeScale);
        if ((bits & 0x100) == 0x100)
          r.writeInt(crc);
      }
      if ((bits & 0x10) == 0x10) {
        r.writeLong(modTime / FileHandle.timeScale);
        if ((bits & 0x100) == 0x100)
          r.writeInt(internalAttributes);
      }
      if ((bits & 0x20) == 0x20) {
        r.writeLong(offset / FileHandle.timeScale);
        if ((bits & 0x100) == 0x100)
          r.writeInt(flags);
      }
    }
    if (version >= 4) {
      if ((bits & 0x40) == 0x40)
        r.writeString(symlinkTarget);
    }
    if (version >= 5) {
      if ((bits & 0x200) == 0x200) {
        r.writeInt(versionMadeBy);
        if (version >= 6) {
          r.writeInt(diskStart);
        }
      }
    }
    if (version >= 6) {
      if ((bits & 0x800) == 0x800)
        r.writeShort(diskNumber);
      if ((bits & 0x1000) == 0x1000)
        r.writeString(linkName);
      if ((bits & 0x2000) == 0x2000)
        r.writeInt(extraSize);
      if ((bits & 0x4000) == 0x4000)
        r.writeString(fileName);
    }
	}

  /**
   * Builds an ls-style string: 'd' (100) for directories, 'l' (108) for links, then nine rwx flags
   * from type. i starts at 256 (octal 0400) and halves per character, so type 0755 gives
   * "-rwxr-xr-x".
   */
  public String getPermissions() {
    int i = 256;
    byte[] bs = ByteUtil.toBytes("-rwxrwxrwx");
    if (this.isDirectory || this.getMethod() == 2) {
      bs[0] = 100;
    }
    // Checked second, so a link marker overrides the directory marker.
    if (this.isLink || this.getMethod() == 3) {
      bs[0] = 108;
    }
    
    for (int j = 1; i > 0; j++) {
      if ((i & this.type) != i)
        bs[j] = 45;
      i /= 2;
    }
    return ByteUtil.toText(bs);
  }
  
  public void setBits(int newBits) {
    bits = newBits;
  }

  public long getCompressedSize() {
    return compressedSize;
  }

  public void setCompressedSize(long compressedSize) {
    this.compressedSize = compressedSize;
  }

  public int getCrc() {
    return crc;
  }

  public void setCrc(int crc) {
    this.crc = crc;
  }

  public long getUncompressedSize() {
    return uncompressedSize;
  }

  public void setUncompressedSize(long uncompressedSize) {
    this.uncompressedSize = uncompressedSize;
  }

  public int getVersionMadeBy() {
    return versionMadeBy;
  }

  public void setVersionMadeBy(int versionMadeBy) {
    this.versionMadeBy = versionMadeBy;
  }

  public int getDiskStart() {
    return diskStart;
  }

  public void setDiskStart(int diskStart) {
    this.diskStart = diskStart;
  }

  public long getModTime() {
    return modTime;
  }

  public void setModTime(long modTime) {
    this.modTime = modTime;
  }

  public int getInternalAttributes() {
    return internalAttributes;
  }

  public void setInternalAttributes(int internalAttributes) {
    this.internalAttributes = internalAttributes;
  }

  public long getExternalAttributes() {
    return externalAttributes;
  }

  public void setExternalAttributes(long externalAttributes) {
    this.externalAttributes = externalAttributes;
  }

  public int getMethod() {
    return method;
  }

  public void setMethod(int method) {
    this.method = method;
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  public int getExtraSize() {
    return extraSize;
  }

  public void setExtraSize(int extraSize) {
    this.extraSize = extraSize;
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public String getLinkName() {
    return linkName;
  }

  public void setLinkName(String linkName) {
    this.linkName = linkName;
  }

  public long getOffset() {
    return offset;
  }

  public void setOffset(long offset) {
    this.offset = offset;
  }

  public int getFlags() {
    return flags;
  }

  public void setFlags(int flags) {
    this.flags = flags;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public int getDiskNumber() {
    return diskNumber;
  }

  public void setDiskNumber(int diskNumber) {
    this.diskNumber = diskNumber;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
