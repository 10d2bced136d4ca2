// Stands in for the platform class kd.bos.entity.EntityMetadataCache.
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * The entity types, made on first use by entity number and kept.
 * <p>
 * An entity's fields come from the classpath resource {@code entity/<number>.fields} (UTF-8);
 * without it the entity declares only "id" and its data objects are plain property bags.
 * One field a line, blank lines and lines starting with '#' are skipped:
 * <pre>
 * name  Kind  [option ...]  [| display name]
 * </pre>
 * Kind is the simple name of a class in kd.bos.entity.property (TextProp, TextAreaProp,
 * MuliLangTextProp, ComboProp, LongProp, DecimalProp, BooleanProp, DateProp, CreateDateProp,
 * ModifyDateProp, PictureProp, BasedataProp, OrgProp, MulBasedataProp, AttachmentProp, EntryProp).
 * Options: the referenced entity number (BasedataProp, OrgProp, MulBasedataProp), {@code must}
 * (must input), {@code default=<value>} (of an EntryProp: the rows a new object's entry starts with),
 * {@code <value>=<name>} (of a ComboProp: an option, its value and display name, e.g. {@code 1=是 0=否}).
 * A field of an entry is named with the entry's path,
 * e.g. {@code entryentity.name TextProp} after {@code entryentity EntryProp}.
 * The line {@code @alias <table>} names the table (default {@code t_<number>}); entities with the same
 * table share their data, e.g. a bill and its list/view entities. The line {@code @like <number>} gives the
 * entity the table and the fields of that other entity, e.g. a list or page of a bill.
 */
public class EntityMetadataCache {

    private static final String RESOURCE = "entity/%s.fields";
    private static final ErrorCode WRONG_FIELDS = new ErrorCode("EntityMetadataCache", "%s line %s: %s");
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String number) {
        return TYPES.computeIfAbsent(number, EntityMetadataCache::load);
    }

    private static MainEntityType load(String number) {
        MainEntityType type = new MainEntityType(number);
        read(type, number);
        return type;
    }

    /** Reads the field list of that entity number into the type; an {@code @like} line reads the other's. */
    private static void read(MainEntityType type, String number) {
        String resource = String.format(RESOURCE, number);
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        InputStream in = loader == null ? null : loader.getResourceAsStream(resource);
        if (in == null) {
            in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(resource);
        }
        if (in == null) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            int lineNo = 0;
            while ((line = reader.readLine()) != null) {
                lineNo++;
                line = line.trim();
                if (line.startsWith("@like ")) {
                    read(type, line.substring("@like ".length()).trim());
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    parseLine(type, line, resource, lineNo);
                }
            }
        } catch (IOException e) {
            throw new KDException(e, WRONG_FIELDS, resource, 0, e.getMessage());
        }
    }

    private static void parseLine(MainEntityType type, String line, String resource, int lineNo) {
        String displayName = null;
        int bar = line.indexOf('|');
        if (bar >= 0) {
            displayName = line.substring(bar + 1).trim();
            line = line.substring(0, bar).trim();
        }
        String[] tokens = line.split("\\s+");
        if ("@alias".equals(tokens[0]) && tokens.length == 2) {
            type.setAlias(tokens[1]);
            return;
        }
        if (tokens.length < 2) {
            throw new KDException(WRONG_FIELDS, resource, lineNo, "expected: name Kind [options] [| display name]");
        }
        String path = tokens[0];
        DynamicObjectType owner = type;
        int dot = path.lastIndexOf('.');
        if (dot > 0) {
            for (String entry : path.substring(0, dot).split("\\.")) {
                DynamicProperty entryProp = owner.getProperty(entry);
                if (!(entryProp instanceof EntryProp)) {
                    throw new KDException(WRONG_FIELDS, resource, lineNo, "no entry " + entry + " declared before");
                }
                owner = ((DynamicCollectionProperty) entryProp).getItemType();
            }
        }
        String name = path.substring(dot + 1);
        DynamicProperty property = newProperty(tokens[1], resource, lineNo);
        property.setName(name);
        if (displayName != null && !displayName.isEmpty()) {
            property.setDisplayName(new LocaleString(displayName));
        }
        if (property instanceof EntryProp) {
            ((EntryProp) property).setItemType(new EntryType(name));
        }
        for (int i = 2; i < tokens.length; i++) {
            applyOption(property, tokens[i]);
        }
        owner.registerSimpleProperty(property);
    }

    private static DynamicProperty newProperty(String kind, String resource, int lineNo) {
        try {
            Class<?> clazz = Class.forName(FieldProp.class.getPackage().getName() + "." + kind);
            return (DynamicProperty) clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new KDException(e, WRONG_FIELDS, resource, lineNo, "unknown kind " + kind);
        }
    }

    private static void applyOption(DynamicProperty property, String option) {
        boolean must = "must".equals(option);
        String defValue = option.startsWith("default=") ? option.substring("default=".length()) : null;
        if (property instanceof FieldProp) {
            FieldProp field = (FieldProp) property;
            if (must) {
                field.setMustInput(true);
            } else if (defValue != null) {
                field.setDefValue(defValue);
            } else if (field instanceof ComboProp && option.indexOf('=') > 0) {
                ValueMapItem item = new ValueMapItem();
                item.setValue(option.substring(0, option.indexOf('=')));
                item.setName(new LocaleString(option.substring(option.indexOf('=') + 1)));
                ((ComboProp) field).getComboItems().add(item);
            }
        } else if (property instanceof BasedataProp) {
            BasedataProp field = (BasedataProp) property;
            if (must) {
                field.setMustInput(true);
            } else if (defValue != null) {
                field.setDefValue(defValue);
            } else {
                field.setBaseEntityId(option);
            }
        } else if (property instanceof MulBasedataProp) {
            MulBasedataProp field = (MulBasedataProp) property;
            if (must) {
                field.setMustInput(true);
            } else if (defValue != null) {
                field.setDefValue(defValue);
            } else {
                field.setBaseEntityId(option);
            }
        } else if (property instanceof EntryProp && must) {
            ((EntryProp) property).setEntryMustInput(true);
        } else if (property instanceof EntryProp && defValue != null) {
            ((EntryProp) property).setDefaultRowCount(Integer.parseInt(defValue));
        }
    }
}
