/*
 * Converts between IData documents and protocol buffer messages using a document type record.
 * Record field i, counting from zero, is matched to message field number i + 1 in the descriptor
 * that ProtobufUtil builds, and the record field's name is the document key. toMessage and toField
 * walk the record and the document to build a DynamicMessage, recursing for nested documents.
 * fromMessage and fromField walk a parsed message back into a new IData. The record is the only
 * state and is fixed at construction.
 */
package com.wm.util.coder;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Writes an IData as the protocol buffer message of a document type and reads such messages back
 * (see ProtobufUtil for the mapping). Fields of the document that the type doesn't name are not
 * written; fields not set in a message are not read back.
 */
public class IDataProtoBufCoder extends IDataCoder {

  private final NSRecord record;

  public IDataProtoBufCoder(NSRecord record) {
    this(record, null);
  }

  /** refs: not used by this format, which holds data only. */
  public IDataProtoBufCoder(NSRecord record, Object refs) {
    this.record = record;
  }

  public String getContentType() {
    return "application/x-protobuf";
  }

  /**
   * Asks ProtobufUtil for the record's descriptor on each call and turns its ProtoBufException
   * into an IOException.
   */
  private Descriptors.Descriptor descriptor() throws IOException {
    try {
      return ProtobufUtil.descriptor(record);
    } catch (ProtoBufException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  public void encode(OutputStream os, IData data) throws IOException {
    try {
      // A value that can't be converted throws a RuntimeException, e.g. NumberFormatException for
      // "abc" in an int field, which is reported as an IOException naming the record.
      toMessage(descriptor(), record, data).writeTo(os);
    } catch (RuntimeException e) {
      throw new IOException("document does not fit " + record.getName() + ": " + e, e);
    }
  }

  public IData decode(InputStream is) throws IOException, InvalidDatatypeException {
    try {
      // Only the protobuf parse error becomes an InvalidDatatypeException; a descriptor failure
      // stays an IOException.
      return fromMessage(DynamicMessage.parseFrom(descriptor(), is), record);
    } catch (InvalidProtocolBufferException e) {
      throw new InvalidDatatypeException(e.getMessage(), e);
    }
  }

  /** The document of a message received over gRPC. */
  public IData decodeGRPC(Message message) {
    // Reads the fields by the message's own descriptor, so no descriptor is built from the record
    // here.
    return fromMessage(message, record);
  }

  // ------------------------------------------------------------------ IData -> message

  private static DynamicMessage toMessage(Descriptors.Descriptor d, NSRecord rec, IData data) {
    DynamicMessage.Builder b = DynamicMessage.newBuilder(d);
    NSField[] fields = rec.getFields();
    IDataCursor c = data.getCursor();
    try {
      for (int i = 0; fields != null && i < fields.length; i++) {
        // Field position plus one is the field number; a record field with no such number in the
        // descriptor, or absent from the document, is skipped.
        FieldDescriptor fd = d.findFieldByNumber(i + 1);
        if (fd == null || !c.first(fields[i].getName())) {
          continue;
        }
        Object v = c.getValue();
        // A null value leaves the message field unset.
        if (v == null) {
          continue;
        }
        if (fd.isRepeated()) {
          // A single value for a repeated field is sent as a one-element list, and null elements
          // are dropped.
          Object[] a = v instanceof Object[] ? (Object[]) v : new Object[] {v};
          for (Object e : a) {
            if (e != null) {
              b.addRepeatedField(fd, toField(fd, fields[i], e));
            }
          }
        } else {
          b.setField(fd, toField(fd, fields[i], v));
        }
      }
    } finally {
      c.destroy();
    }
    return b.build();
  }

  private static Object toField(FieldDescriptor fd, NSField f, Object v) {
    switch (fd.getJavaType()) {
      case MESSAGE: {
        Descriptors.Descriptor md = fd.getMessageType();
        // An array here is a table row: its elements go into field 1 of the row message as
        // scalars.
        if (v instanceof Object[]) {
          DynamicMessage.Builder row = DynamicMessage.newBuilder(md);
          FieldDescriptor rf = md.findFieldByNumber(1);
          for (Object e : (Object[]) v) {
            if (e != null) {
              row.addRepeatedField(rf, scalar(rf, e));
            }
          }
          return row.build();
        }
        // Otherwise the value is taken as a nested document and built against the record that
        // ProtobufUtil gives for the field.
        NSRecord r = ProtobufUtil.target(f);
        return toMessage(md, r, (IData) v);
      }
      default:
        return scalar(fd, v);
    }
  }

  private static Object scalar(FieldDescriptor fd, Object v) {
    // Converts by the field's Java type: numbers are narrowed through the Number methods, other
    // values are parsed from their trimmed string, e.g. " 42 " becomes 42 for an INT field.
    String s = v.toString();
    switch (fd.getJavaType()) {
      case BOOLEAN: return v instanceof Boolean ? v : Boolean.valueOf(s.trim());
      case INT: return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(s.trim());
      case LONG: return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(s.trim());
      case FLOAT: return v instanceof Number ? ((Number) v).floatValue() : Float.valueOf(s.trim());
      case DOUBLE:
        return v instanceof Number ? ((Number) v).doubleValue() : Double.valueOf(s.trim());
      // A byte[] is copied as is; any other value becomes the UTF-8 bytes of its string.
      case BYTE_STRING: return ByteString.copyFrom(v instanceof byte[] ? (byte[]) v
          : s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
      // Remaining kinds, strings among them, get the value's string form.
      default: return s;
    }
  }

  // ------------------------------------------------------------------ message -> IData

  private static IData fromMessage(Message m, NSRecord rec) {
    IData data = IDataFactory.create();
    IDataCursor c = data.getCursor();
    NSField[] fields = rec == null ? null : rec.getFields();
    try {
      for (FieldDescriptor fd : m.getDescriptorForType().getFields()) {
        // A repeated field counts as present only with at least one element; any other field needs
        // hasField.
        boolean set = fd.isRepeated() ? m.getRepeatedFieldCount(fd) > 0 : m.hasField(fd);
        if (!set) {
          continue;
        }
        int i = fd.getNumber() - 1;
        // The record field at number minus one names the key; without a record or a matching
        // position, the message field's own name is used.
        NSField f = fields != null && i >= 0 && i < fields.length ? fields[i] : null;
        String key = f != null ? f.getName() : fd.getName();
        Object v = m.getField(fd);
        if (fd.isRepeated()) {
          List<?> l = (List<?>) v;
          Object first = l.isEmpty() ? null : fromField(fd, f, l.get(0));
          // The array class follows the first element: documents give IData[], table rows
          // String[][], strings String[], and anything else Object[].
          Object[] a = first instanceof IData ? new IData[l.size()]
              : first instanceof String[] ? new String[l.size()][]
              : first instanceof String ? new String[l.size()] : new Object[l.size()];
          for (int k = 0; k < a.length; k++) {
            a[k] = fromField(fd, f, l.get(k));
          }
          // Moving to the last entry before inserting appends, so keys keep the descriptor's field
          // order.
          c.last();
          c.insertAfter(key, a);
        } else {
          c.last();
          c.insertAfter(key, fromField(fd, f, v));
        }
      }
    } finally {
      c.destroy();
    }
    return data;
  }

  private static Object fromField(FieldDescriptor fd, NSField f, Object v) {
    if (v instanceof Message) {
      Message mm = (Message) v;
      // A nested message for a table field is one row, and its field 1 values become a String[]
      // through String.valueOf.
      if (f != null && f.getDimensions() == NSField.DIM_TABLE) {
        List<?> row = (List<?>) mm.getField(mm.getDescriptorForType().findFieldByNumber(1));
        String[] r = new String[row.size()];
        for (int k = 0; k < r.length; k++) {
          r[k] = String.valueOf(row.get(k));
        }
        return r;
      }
      // Other nested messages become documents, using the field's target record when the field is
      // known.
      return fromMessage(mm, f == null ? null : ProtobufUtil.target(f));
    }
    if (v instanceof ByteString) {
      // Bytes come back as byte[], and enum values as their names.
      return ((ByteString) v).toByteArray();
    }
    if (v instanceof Descriptors.EnumValueDescriptor) {
      return ((Descriptors.EnumValueDescriptor) v).getName();
    }
    return v;
  }
}
