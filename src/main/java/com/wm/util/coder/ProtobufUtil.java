package com.wm.util.coder;

import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.Descriptors;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.util.JavaWrapperType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Describes document types in protocol buffer (proto3) form. A document type is one message; its
 * fields keep their order and are numbered from 1. Strings are string fields, nested documents
 * are nested messages, objects take the scalar type of their Java wrapper type (bool, int32,
 * int64, float, double, bytes; string otherwise), lists are repeated fields and string tables are
 * repeated messages of one repeated field "row". Names that are no protocol buffer names are
 * made into ones by encodeISName.
 */
public class ProtobufUtil {

  protected ProtobufUtil() {
  }

  /** True for a name protocol buffers accept: a letter or '_' and then letters, digits, '_'. */
  public static boolean isValidPbName(String name) {
    return name != null && name.matches("[A-Za-z_][A-Za-z0-9_]*");
  }

  /** True when the record has more than one field called name. */
  public static boolean isDuplicateField(NSRecord record, String name) {
    NSField[] f = record == null ? null : record.getFieldsByName(name);
    return f != null && f.length > 1;
  }

  /**
   * The name as a protocol buffer name: each character that may not stand there (and each '_'
   * that would start such a sequence) becomes _xHHHH_, its UTF-16 code in hex.
   */
  public static String encodeISName(String name) {
    if (name == null || name.length() == 0) {
      return "_";
    }
    StringBuilder sb = new StringBuilder(name.length() + 8);
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      boolean ok = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '_'
          || (i > 0 && c >= '0' && c <= '9');
      if (c == '_' && name.startsWith("_x", i)) {
        ok = false;
      }
      if (ok) {
        sb.append(c);
      } else {
        sb.append(String.format("_x%04X_", (int) c));
      }
    }
    return sb.toString();
  }

  static String messageName(NSRecord record) {
    String n = record.getNSName() != null ? record.getNSName().toString() : record.getName();
    return encodeISName(n);
  }

  /** The record a record field describes (a reference is followed); null when none is known. */
  static NSRecord target(NSField f) {
    if (f instanceof NSRecordRef) {
      NSRecord r = ((NSRecordRef) f).getNSRecord();
      return r != null ? r : (NSRecord) f;
    }
    return f instanceof NSRecord ? (NSRecord) f : null;
  }

  static FieldDescriptorProto.Type scalarType(NSField f) {
    if (f.getType() != NSField.FIELD_OBJECT) {
      return FieldDescriptorProto.Type.TYPE_STRING;
    }
    switch (f.getJavaWrapperType()) {
      case JavaWrapperType.JAVA_TYPE_BOOLEAN: return FieldDescriptorProto.Type.TYPE_BOOL;
      case JavaWrapperType.JAVA_TYPE_BYTE:
      case JavaWrapperType.JAVA_TYPE_SHORT:
      case JavaWrapperType.JAVA_TYPE_INTEGER: return FieldDescriptorProto.Type.TYPE_INT32;
      case JavaWrapperType.JAVA_TYPE_LONG: return FieldDescriptorProto.Type.TYPE_INT64;
      case JavaWrapperType.JAVA_TYPE_FLOAT: return FieldDescriptorProto.Type.TYPE_FLOAT;
      case JavaWrapperType.JAVA_TYPE_DOUBLE: return FieldDescriptorProto.Type.TYPE_DOUBLE;
      case JavaWrapperType.JAVA_TYPE_BYTE_ARRAY: return FieldDescriptorProto.Type.TYPE_BYTES;
      default: return FieldDescriptorProto.Type.TYPE_STRING;
    }
  }

  /** The message of a record; nested messages are declared inside it. */
  static DescriptorProto message(String name, NSRecord record, int depth) {
    DescriptorProto.Builder m = DescriptorProto.newBuilder().setName(name);
    NSField[] fields = record.getFields();
    for (int i = 0; fields != null && i < fields.length; i++) {
      NSField f = fields[i];
      String fn = encodeISName(f.getName());
      FieldDescriptorProto.Builder fb = FieldDescriptorProto.newBuilder().setName(fn)
          .setNumber(i + 1).setLabel(f.getDimensions() == NSField.DIM_SCALAR
              ? FieldDescriptorProto.Label.LABEL_OPTIONAL
              : FieldDescriptorProto.Label.LABEL_REPEATED);
      NSRecord r = NSField.isRecordType(f.getType()) ? target(f) : null;
      if (r != null && depth < 32) {
        String tn = fn + "_type";
        m.addNestedType(message(tn, r, depth + 1));
        fb.setType(FieldDescriptorProto.Type.TYPE_MESSAGE).setTypeName(tn);
      } else if (f.getDimensions() == NSField.DIM_TABLE) {
        String tn = fn + "_row";
        m.addNestedType(DescriptorProto.newBuilder().setName(tn).addField(
            FieldDescriptorProto.newBuilder().setName("row").setNumber(1)
                .setLabel(FieldDescriptorProto.Label.LABEL_REPEATED).setType(scalarType(f))));
        fb.setType(FieldDescriptorProto.Type.TYPE_MESSAGE).setTypeName(tn);
      } else {
        fb.setType(scalarType(f));
      }
      m.addField(fb);
    }
    return m.build();
  }

  /** The file that holds the record's message. */
  static FileDescriptorProto file(NSRecord record) {
    return FileDescriptorProto.newBuilder().setName(messageName(record) + ".proto")
        .setSyntax("proto3").addMessageType(message(messageName(record), record, 0)).build();
  }

  /** The descriptor of the record's message, from its stored bytes or made from its fields. */
  static Descriptors.Descriptor descriptor(NSRecord record) throws ProtoBufException {
    try {
      byte[] b = record.getProtoBufDescriptorBytes();
      FileDescriptorProto fp = b != null ? FileDescriptorProto.parseFrom(b) : file(record);
      Descriptors.FileDescriptor fd =
          Descriptors.FileDescriptor.buildFrom(fp, new Descriptors.FileDescriptor[0]);
      return fd.getMessageTypes().get(0);
    } catch (IOException | Descriptors.DescriptorValidationException | RuntimeException e) {
      throw new ProtoBufException("no protocol buffer description of "
          + record.getName() + ": " + e.getMessage(), e);
    }
  }

  /** The .proto text of the record; null when protocol buffers are turned off for it. */
  public static String doctypeToProtobuf(NSRecord record) {
    if (record == null || record.isDisableProtoBuf()) {
      return null;
    }
    StringBuilder sb = new StringBuilder("syntax = \"proto3\";\n\n");
    text(sb, message(messageName(record), record, 0), "");
    return sb.toString();
  }

  private static void text(StringBuilder sb, DescriptorProto m, String indent) {
    sb.append(indent).append("message ").append(m.getName()).append(" {\n");
    for (DescriptorProto n : m.getNestedTypeList()) {
      text(sb, n, indent + "  ");
    }
    for (FieldDescriptorProto f : m.getFieldList()) {
      sb.append(indent).append("  ");
      if (f.getLabel() == FieldDescriptorProto.Label.LABEL_REPEATED) {
        sb.append("repeated ");
      }
      sb.append(f.getType() == FieldDescriptorProto.Type.TYPE_MESSAGE ? f.getTypeName()
          : f.getType().name().substring(5).toLowerCase());
      sb.append(' ').append(f.getName()).append(" = ").append(f.getNumber()).append(";\n");
    }
    sb.append(indent).append("}\n");
  }

  /**
   * Makes the record's descriptor, stores its bytes in the record, and writes the .proto text to
   * config/protobuf/NAME.proto under the server home.
   */
  public static void compileProto(NSRecord record, String proto, File home)
      throws ProtoBufException {
    FileDescriptorProto fp = file(record);
    try {
      Descriptors.FileDescriptor.buildFrom(fp, new Descriptors.FileDescriptor[0]);
    } catch (Descriptors.DescriptorValidationException e) {
      throw new ProtoBufException(e.getMessage(), e);
    }
    record.setProtoBufDescriptorBytes(fp.toByteArray());
    if (home != null && proto != null) {
      File dir = new File(home, "config" + File.separator + "protobuf");
      try {
        dir.mkdirs();
        java.nio.file.Files.write(new File(dir, messageName(record) + ".proto").toPath(),
            proto.getBytes(StandardCharsets.UTF_8));
      } catch (IOException e) {
        throw new ProtoBufException("can't write " + messageName(record) + ".proto: "
            + e.getMessage(), e);
      }
    }
  }
}
