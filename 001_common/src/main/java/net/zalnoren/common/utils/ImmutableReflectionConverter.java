/*
 * XStream converter that accepts every type and copies an object's fields to and from child
 * elements by reflection. The Mapper decides the element names and class names, and the
 * ReflectionProvider reads, writes and creates objects. marshal lets writeReplace substitute the
 * object and writes elements for its non-null fields, adding class and defined-in attributes where
 * the mapper's defaults are not enough. unmarshal reverses this: it reuses the context's current
 * object or creates one, fills fields or implicit collections from the child elements, and then
 * applies readResolve.
 */
package net.zalnoren.common.utils;

import com.thoughtworks.xstream.mapper.CannotResolveClassException;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.converters.reflection.SerializationMethodInvoker;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ImmutableReflectionConverter implements Converter {
    
    /**
     * Raised while reading when the same field of the same defining class appears twice within one
     * element.
     */
    public static class DuplicateFieldException extends ConversionException  {
        private static final long serialVersionUID = -8169139478883012991L;

        public DuplicateFieldException(String msg) {
            super(msg);
        }
    }
    
    /**
     * Tracks the fields one unmarshal call has assigned, keyed by field name plus the defining
     * class name when known, so same-named fields of different classes stay apart while a repeat
     * of the same one throws.
     */
    private static class DefinedFieldSet {
        private Set names = new HashSet();
        
        public void add(Class c, String field) {
            String name = field;
            if(c != null) {
                name += decode("") + c.getName() + "]";
            }
            if(names.contains(name)) {
                throw new DuplicateFieldException(name);
            }
            names.add(name);
        }

        // Decodes an obfuscated string literal.
        private static String decode(String s) {
            char[] chars = s.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 31;
                        break;
                    case 1:
                        key = 112;
                        break;
                    case 2:
                        key = 110;
                        break;
                    case 3:
                        key = 107;
                        break;
                    default:
                        key = 29;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            return new String(chars);
        }
    }

    private final Mapper mapper;
    private final ReflectionProvider reflectionProvider;
    private final SerializationMethodInvoker methodInvoker;

    public ImmutableReflectionConverter(
        Mapper mapper, ReflectionProvider reflectionProvider) {
        this.mapper = mapper;
        this.reflectionProvider = reflectionProvider;
        methodInvoker = new SerializationMethodInvoker();
    }

    /**
     * Returns true for every class; which types actually reach it depends on how it is registered
     * with XStream.
     */
    public boolean canConvert(Class type) {
        return true;
    }

    public void marshal(
        final Object original, final HierarchicalStreamWriter writer, final MarshallingContext context) {
        // When writeReplace returns an object of another class, that class is recorded in
        // resolves-to so that unmarshal instantiates it instead of the required type.
        Object source = methodInvoker.callWriteReplace(original);
        if (source.getClass() != original.getClass()) {
            writer.addAttribute(
            mapper.aliasForSystemAttribute("resolves-to"),
            mapper.serializedClass(source.getClass()));
        }
        // Names of the ordinary fields already written, used to mark a later field with the same
        // name from another class of the hierarchy with defined-in.
        final Set definedFields = new HashSet();

        reflectionProvider.visitSerializableFields(
            source,
            new ReflectionProvider.Visitor() {
                public void visit(
                    String fieldName, Class type, Class definedIn, Object newObj) {
                    // Null fields produce no element, so on reading they keep the value the
                    // instance already has.
                    if (newObj != null) {
                        Mapper.ImplicitCollectionMapping implicitCollectionMapping = mapper.getImplicitCollectionDefForFieldName(source.getClass(), fieldName);
                        // An implicit collection gets no element of its own: each item is written
                        // under the item field name, or, with no item name, the collection is
                        // handed whole to convertAnother; these names are not added to
                        // definedFields.
                        if (implicitCollectionMapping != null) {
                            String itemFieldName = implicitCollectionMapping.getItemFieldName();
                            if(itemFieldName != null) {
                                Iterator iterator = ((Collection)newObj).iterator();
                                while (iterator.hasNext()) {
                                    Object item = iterator.next();
                                    writeMember(itemFieldName, implicitCollectionMapping.getItemType(), definedIn, item);
                                }
                            } else {
                                context.convertAnother(newObj);
                            }
                            return;
                        }
                        
                        writeMember(fieldName, type, definedIn, newObj);
                        // Recorded only after writing, so the first field with a given name has no
                        // defined-in attribute and only later shadowing fields carry one.
                        definedFields.add(fieldName);
                    }
                }

                private void writeMember(String fieldName, Class type, Class definedIn, Object newObj) {
                    // Members the mapper excludes are skipped, including implicit-collection
                    // items.
                    if (!mapper.shouldSerializeMember(definedIn, fieldName)) {
                        return;
                    }

                    writer.startNode(mapper.serializedMember(definedIn, fieldName));

                    Class actualType = newObj.getClass();
                    Class defaultType =
                        mapper.defaultImplementationOf(type);
                    // The class attribute is added only when the runtime class differs from the
                    // mapper's default for the declared type, e.g. a subclass instance held in a
                    // field of its superclass type.
                    if (!actualType.equals(defaultType)) {
                        String serializedClassName =
                            mapper.serializedClass(actualType);
                        writer.addAttribute(
                            mapper.aliasForSystemAttribute("class"),
                            serializedClassName);
                    }

                    if (definedFields.contains(fieldName)) {
                        writer.addAttribute(
                            mapper.aliasForSystemAttribute("defined-in"),
                            mapper.serializedClass(definedIn));
                    }

                    context.convertAnother(newObj);

                    writer.endNode();
                }
            });
    }

    public Object unmarshal(
        final HierarchicalStreamReader reader, final UnmarshallingContext context) {
        Object result = instantiate(context, reader.getAttribute(mapper.aliasForSystemAttribute("resolves-to")));
        DefinedFieldSet definedFields = new DefinedFieldSet();
        Map items = null;
        while (reader.hasMoreChildren()) {
            reader.moveDown();

            // The element name is mapped back to a member name of result's class; whether that
            // class declares such a field decides between writing the field and adding to an
            // implicit collection.
            String fieldName = mapper.realMember(result.getClass(), reader.getNodeName());
            Class definedType = readDefiningClass(reader);
            boolean inFieldsDefinitionScope = reflectionProvider.fieldDefinedInClass(fieldName, result.getClass());

            Class type = resolveImplementationType(reader, inFieldsDefinitionScope, result, fieldName, definedType);
            // A null type means the element resolved to no class; it is skipped and reading goes
            // on with the next child.
            if (type != null) {
                Object value = context.convertAnother(result, type);

                if (inFieldsDefinitionScope) {
                    reflectionProvider.writeField(result, fieldName, value, definedType);
                    // A second element for the same field and defining class makes this throw
                    // DuplicateFieldException.
                    definedFields.add(definedType, fieldName);
                } else {
                    // items carries the lists created so far through the loop, so all items for
                    // one item field end up in a single list.
                    items = addToCollection(context, value, items, result, fieldName);
                }
            }

            reader.moveUp();

        }

        // readResolve may substitute another object, and that object is what the caller receives.
        result = methodInvoker.callReadResolve(result);

        return result;
    }

    private Map addToCollection(
        final UnmarshallingContext context,
        final Object value,
        Map items,
        Object current,
        String fieldName) {
        // Adds the value to the implicit collection field it belongs to,
        // creating and assigning that collection on first use.
        String itemFieldName =
            mapper.getFieldNameForItemTypeAndName(context.getRequiredType(), value.getClass(), fieldName);

        // A value for which the mapper names no item field is dropped.
        if (itemFieldName != null) {
            if (items == null) {
                items = new HashMap();
            }

            Collection list = (Collection)items.get(itemFieldName);
            if (list == null) {
                list = new ArrayList();
                // A new ArrayList replaces the field's current value the first time an item for it
                // appears in this element, so earlier contents of that field are not kept.
                reflectionProvider.writeField(current, itemFieldName, list, null);
                items.put(itemFieldName, list);
            }
            list.add(value);
        }
        return items;
    }

    /**
     * Returns the class named in the defined-in attribute, or null when the element has none.
     */
    private Class readDefiningClass(HierarchicalStreamReader reader) {
        Class definedType = null;
        String definedIn = reader.getAttribute(mapper.aliasForSystemAttribute("defined-in"));
        if (definedIn != null) {
            definedType = mapper.realClass(definedIn);
        }
        return definedType;
    }

    /**
     * A current object in the context is filled in place; otherwise the resolves-to class takes
     * precedence over the required type.
     */
    private Object instantiate(UnmarshallingContext context, String className) {
        Object result = context.currentObject();
        if (result == null) {
            if (className != null) {
                result = reflectionProvider.newInstance(mapper.realClass(className));
            } else {
                result = reflectionProvider.newInstance(context.getRequiredType());
            }
        }
        return result;
    }

    /**
     * Precedence: an explicit class attribute. For names that are not fields of current, the
     * implicit-collection item type comes next, then the element name read as a class name (null
     * if that fails). For declared fields, the mapper's default for the field type is used.
     */
    private Class resolveImplementationType(
        HierarchicalStreamReader reader,
        boolean inFieldsDefinitionScope,
        Object current,
        String fieldName,
        Class definedType) {
        Class type = null;
        String classAttribute = reader.getAttribute(mapper.aliasForSystemAttribute("class"));
        if (classAttribute != null) {
            type = mapper.realClass(classAttribute);
        } else if (!inFieldsDefinitionScope) {
            Class itemType = mapper.getItemTypeForItemFieldName(current.getClass(), fieldName);
            if (itemType != null) {
                type = itemType;
            } else {
                try {
                    type = mapper.realClass(reader.getNodeName());
                } catch (CannotResolveClassException e) {
                }
            }
        } else {
            type =
                mapper
                    .defaultImplementationOf(reflectionProvider.getFieldType(current, fieldName, definedType));
        }
        return type;
    }
}
