package LorbeVel;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A data class holding the properties of a column.
 * Properties that are not available keep their default value.
 */
public class ColumnMetadata2 {
   /**
    * Fields are public and mutable; the defaults below are what a column keeps when the source
    * gives no value for that property.
    */
   public String   name = "";
   public String   typeCode = ""  ;
   /**
    * Scale and precision stay at -1 unless set directly; the ColumnSpec constructor assigns
    * neither.
    */
   public int      scale = -1;
   public int      precision = -1;
   /**
    * Default position is -99 until a value is assigned.
    */
   public int      position = -99;
   public String   kind = "SYSTEM";
   public String   dataType = "";   // internal data type
   public String   defaultValue  = null;
   public String   entityName = "";
   public String   label = "";

   public String   columnName = "";
   public String   navigationIsCollection = "";
   public String   navigationEntitySet = "";
   public String   navigationRefTable = "";
   public String   navigationProperty = "";

   public String   description = "";
   public String   alias = "";
   public String   parentEntitySet = "";
   public String   typeNamespace = "";
   public String   schemaNamespace = "";
   public String   format = "";
   public String   schemaType = "";
   public String   comment = "";

   /**
    * Both facets and annotations stay null until filled, so readers must check for null before
    * use.
    */
   public Vector< Annotation >  facets = null;

   public boolean  isKey = false;
   public boolean  isInternal = false ;
   public boolean  isNullable = false ;
   public boolean  isCollection = false ;
   public boolean  isEnumeration = false ;
   public boolean  isFilterable = true;
   public boolean  isNavigation = false;
   public boolean  isRequired = false ;
   public boolean  isGenerated = false;
   public boolean  isPseudoColumn = false;
   public boolean  isReadOnlyFlag = false;
   public boolean  isSearchable = true;
   public boolean  isSortable = true;
   public boolean  isSelectable = true;
   public boolean  isComputed = false;
   public boolean  isUnique = false;

   public Hashtable< String , String >   annotations = null;
   public Hashtable< String , ColumnMetadata2 >   navigationTargets = null;
   
   /**
    * Kept private because the public getters combine them with isInternal.
    */
   private boolean updatable = true;
   private boolean insertable = true;

   public ColumnMetadata2(){}

   /**
    * Returns false when no annotations were collected or the time-check annotation cannot be read
    * as true.
    */
   public boolean isTimeCheck()
   {
      if ( annotations == null )
         return false;

      return TextUtils.toBoolean( annotations.get("other:IsTimeCheckColumn"), false);
   }

   /**
    * Converts a ColumnSpec into a ColumnMetadata2.
    * @param srcCol source ColumnSpec
    * @throws ODataException
    */
   public ColumnMetadata2( ColumnSpec srcCol  )
      throws ODataException
   {
      // Several fields are filled from ColumnSpec getters whose names differ from the field, such
      // as typeCode from getPrecision and position from getDataType; keep these pairings when
      // editing.
      this.name       = srcCol.getColumn() ;
      this.typeCode = "" + srcCol.getPrecision() ;
      this.entityName = srcCol.lookup( "other:entityname" );
      this.position = srcCol.getDataType() ;
      this.dataType = srcCol.lookup( "other:internaldatatype" );
      this.defaultValue = srcCol.getComment() ;

      this.columnName = srcCol.lookup( "other:internalcolumnname" );
      this.navigationEntitySet = srcCol.lookup( "other:navigationentityset" );
      this.navigationRefTable = srcCol.lookup( "other:navgationreftable" );
      this.navigationIsCollection = srcCol.lookup( "other:naviscollection" );
      this.parentEntitySet = srcCol.lookup("other:parententityset") ;
      this.typeNamespace = srcCol.getDefaultValue() ;
      this.schemaNamespace = srcCol.lookup("other:schemanamespace") ;

      this.format = srcCol.getTable() ;
      this.schemaType  = srcCol.getSchema() ;
      this.isEnumeration = TextUtils.parseBoolean(srcCol.lookup( "other:isenumeration" ), false );
      this.isNullable = srcCol.isFixedScale();
      this.isFilterable = srcCol.isSearchable() ;

      this.isKey       = TextUtils.parseBoolean(srcCol.lookup( "other:internalkey" ), false );
      this.isInternal  = srcCol.isCaseSensitive() ;
      this.isNavigation  = TextUtils.parseBoolean(srcCol.lookup( "other:isnavigation" ), false );
      this.isCollection  = TextUtils.parseBoolean(srcCol.lookup( "other:iscollection" ), false );
      // These three lookup keys carry no "other:" prefix, unlike the rest.
      this.isRequired  = TextUtils.parseBoolean(srcCol.lookup( "IsRequired" ), false );
      this.isPseudoColumn  = TextUtils.parseBoolean(srcCol.lookup( "ispseudocolumn" ), false );
      this.navigationProperty = srcCol.lookup("other:navproperty" );

      this.isComputed =  TextUtils.parseBoolean(srcCol.lookup( "other:isComputed" ), false );
      
      // A missing lookup parses to false, so a converted column is neither updatable nor
      // insertable unless the source says so.
      this.updatable =  TextUtils.parseBoolean(srcCol.lookup( "IsUpdateable" ), false );
      this.insertable =  TextUtils.parseBoolean(srcCol.lookup( "IsInsertable" ), false );
      this.isUnique = srcCol.isNullable();
      
      // Every lookup name is copied into annotations, which is created lazily so a spec with no
      // names leaves it null.
      for ( String name : srcCol.getLookupNames() )
      {
         if ( annotations == null )
            annotations = new Hashtable< String, String >();

         annotations.put( name , srcCol.lookup( name ) );
      }
   }

   /**
    * Copies field by field. facets is shared by reference, not duplicated, and annotations and
    * navigationTargets are not copied, nor are label, kind, schemaType, isGenerated,
    * isReadOnlyFlag or isComputed.
    */
   public void copyTo( ColumnMetadata2 destCol )
   {
      destCol.name                 = this.name ;
      destCol.typeCode             = this.typeCode;
      destCol.precision            = this.precision;
      destCol.scale                = this.scale;
      destCol.entityName           = this.entityName;
      destCol.position             = this.position;
      destCol.dataType             = this.dataType;
      destCol.defaultValue         = this.defaultValue;

      destCol.columnName          = this.columnName;
      destCol.navigationEntitySet = this.navigationEntitySet ;
      destCol.navigationRefTable  = this.navigationRefTable ;
      destCol.navigationIsCollection  = this.navigationIsCollection ;
      destCol.description = this.description;
      destCol.alias = this.alias;

      destCol.parentEntitySet = this.parentEntitySet;
      destCol. typeNamespace = this.typeNamespace;
      destCol.schemaNamespace = this.schemaNamespace;

      destCol.format = this.format;
      destCol.comment  = this.comment ;
      destCol.isEnumeration = this.isEnumeration ;

      destCol.facets  = this.facets  ;
      destCol.isNullable = this.isNullable;
      destCol.isFilterable = this.isFilterable ;

      destCol.isKey       = this.isKey ;
      destCol.isInternal  = this.isInternal  ;
      destCol.isNavigation  = this.isNavigation ;
      destCol.isCollection  = this.isCollection ;
      destCol.isRequired  = this.isRequired ;
      destCol.isPseudoColumn = this.isPseudoColumn ;

      destCol.isSelectable = this.isSelectable ;
      destCol.isSortable = this.isSortable ;
      destCol.isSearchable = this.isSearchable ;

      destCol.navigationProperty = this.navigationProperty ;

      destCol.isUnique = this.isUnique ;
      
      destCol.setUpdatable(this.updatable);
      destCol.setInsertable(this.insertable);
   }
    
   /**
    * An internal column is never updatable, whatever the stored flag holds.
    */
   public boolean isUpdatable() {
       return !isInternal && updatable;
   }
    
   public void setUpdatable(boolean updatable) {
       this.updatable = updatable;
   }

   /**
    * An internal column is never insertable, whatever the stored flag holds.
    */
   public boolean isInsertable() {
       return !isInternal && insertable;
   }

   public void setInsertable(boolean insertable) {
       this.insertable = insertable;
   }
}
