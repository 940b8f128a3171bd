package LorbeVel;

public enum SourceKind {
  FROM_DATA,
  FROM_COLUMNS,
  FROM_SCRIPTINFO
}
