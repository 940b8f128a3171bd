package LorbeVel;

import java.math.BigDecimal;
import java.math.BigInteger;

// 提供节点和目标项的二进制序列化
public class ValueCodec implements ResultCodec {

    // 将节点的内容写入指定的写入器
    @Override
    public void writeKey(ValueWriter writer, SortKey key) throws Exception {
        RowGroup node = (RowGroup) key;
        writer.writeInt(node.getId());
        writer.writeBoolean(node.isPartial());
        int[] components = node.getWeights();
        if (components == null) {
            writer.writeInt(-1);
        } else {
            writer.writeInt(components.length);
            for (int i = 0; i < components.length; ++i) {
                writer.writeInt(components[i]);
            }
        }
        components = node.getMaxWeights();
        if (components == null) {
            writer.writeInt(-1);
        } else {
            writer.writeInt(components.length);
            for (int i = 0; i < components.length; ++i) {
                writer.writeInt(components[i]);
            }
        }

        int itemLen = node.size();
        writer.writeInt(itemLen);
        for (int i = 0; i < itemLen; ++i) {
            writeRow(writer, node.getRow(i));
        }
    }

    // 从指定的读取器读取新节点
    @Override
    public SortKey readKey(DataReader reader) throws Exception {
        int nodeId = reader.readInt();
        boolean empty = reader.readBoolean();
        int count = reader.readInt();
        int[] components = null;
        if (count >= 0) {
            components = new int[count];
            for (int i = 0; i < components.length; ++i) {
                components[i] = reader.readInt();
            }
        }
        count = reader.readInt();
        int[] subs = null;
        if (count >= 0) {
            subs = new int[count];
            for (int i = 0; i < subs.length; ++i) {
                subs[i] = reader.readInt();
            }
        }

        // The read node gets an empty name and null for its third argument, since neither is
        // written.
        ConfiguredNodeGroup node = NodeGroup.createNodeWithId(empty, "", null, components, subs, nodeId);
        count = reader.readInt();
        for (int i = 0; i < count; ++i) {
            node.addRow(readRow(reader));
        }
        return node;
    }

    // 将目标的内容写入指定的写入器
    @Override
    public void writeTarget(ValueWriter writer, Target target) throws Exception {
        boolean keyed = target instanceof KeyedTarget;
        writer.writeBoolean(keyed);
        writer.writeInt(target.getId());
        writer.writeInt(target.getPrefixLength());
        if (keyed) {
            KeyedTarget immutable = (KeyedTarget) target;
            writer.writeBoolean(immutable.isComplete());
            RowGroup keys = immutable.getKeys();
            writer.writeBoolean(keys != null);
            if (keys != null) {
                writeKey(writer, keys);
            }
        }

        int count = target.size();
        writer.writeInt(count);
        for (int i = 0; i < count; ++i) {
            writeRow(writer, target.getValue(i));
        }
    }

    // 从指定的读取器读取新目标
    @Override
    public Target readTarget(DataReader reader) throws Exception {
        boolean keyed = reader.readBoolean();
        int targetId = reader.readInt();
        int prefixLen = reader.readInt();
        Target target;
        if (keyed) {
            boolean complete = reader.readBoolean();
            RowGroup keyValue = null;
            if (reader.readBoolean()) {
                // The key node is cast to RowGroup, so the written key must have been read back as
                // one.
                keyValue = (RowGroup) readKey(reader);
            }
            int valCount = reader.readInt();
            KeyedTarget keyed2 = new KeyedTarget(targetId, complete, keyValue);
            keyed2.setPrefixLength(prefixLen);
            for (int i = 0; i < valCount; ++i) {
                keyed2.addRow(readRow(reader));
            }
            target = keyed2;
        } else {
            int valCount = reader.readInt();
            PlainTarget plain = new PlainTarget(targetId, valCount);
            plain.setPrefixLength(prefixLen);
            for (int i = 0; i < valCount; ++i) {
                plain.addRow(readRow(reader));
            }
            target = plain;
        }
        return target;
    }

    /**
     * The type tag must match the ids in readValueType. Unlisted types are written as 0 and come
     * back as an ObjectWrapper with no value.
     */
    private void writeValueType(ValueWriter writer, ValueBase value) throws Exception {
        if (value instanceof AggregateNode.StringAggState) {
            writer.writeInt(3);
        } else if (value instanceof SimpleState) {
            writer.writeInt(2);
        } else if (value instanceof CounterState) {
            writer.writeInt(1);
        } else if (value instanceof LagWindow) {
            writer.writeInt(4);
        } else if (value instanceof LongStepCounter) {
            writer.writeInt(5);
        } else if (value instanceof RunningAverage) {
            writer.writeInt(6);
        } else if (value instanceof ValueSeven) {
            writer.writeInt(7);
        } else if (value instanceof ValueEight) {
            writer.writeInt(8);
        } else if (value instanceof ValueNine) {
            writer.writeInt(9);
        } else {
            writer.writeInt(0);
        }
    }

    private ValueBase readValueType(DataReader reader) throws Exception {
        int typeId = reader.readInt();
        if (typeId == 1) {
            return new CounterState();
        }
        if (typeId == 2) {
            return new SimpleState();
        }
        if (typeId == 3) {
            return new AggregateNode.StringAggState();
        }
        if (typeId == 4) {
            return new LagWindow(null);
        }
        if (typeId == 5) {
            return new LongStepCounter(1L);
        }
        if (typeId == 6) {
            return new RunningAverage(0.0D);
        }
        if (typeId == 7) {
            return new ValueSeven();
        }
        if (typeId == 8) {
            return new ValueEight();
        }
        if (typeId == 9) {
            return new ValueNine();
        }
        return new ObjectWrapper(null);
    }

    /**
     * Rows are written as a type code then an index. -1 marks a null value, with -99 as the index
     * for a null row. -2 marks a ValueBase, which is followed by its type tag and inner value.
     */
    private void writeRow(ValueWriter writer, Row row) throws Exception {
        if (row == null) {
            writer.writeInt(-1);
            writer.writeInt(-99);
        } else if (row instanceof ValueBase) {
            ValueBase value = (ValueBase) row;
            writer.writeInt(-2);
            writeValueType(writer, value);
            Object inner = value.getValue();
            IndexedValue2 inner2 = inner == null ? null : new IndexedValue2(inner, value.getIndex(), false);
            writeRow(writer, inner2);
        } else if (row.isNull()) {
            writer.writeInt(-1);
            writer.writeInt(row.getIndex());
        } else {
            int typeCode = row.getTypeCode();
            writer.writeInt(typeCode);
            writer.writeInt(row.getIndex());
            Object value = row.getValue();
            if (typeCode == DialectConstants.types.int8.getCode()) {
                writer.writeInt(((Byte) value).intValue());
            } else if (typeCode == DialectConstants.types.int16.getCode()) {
                writer.writeInt(((Short) value).intValue());
            } else if (typeCode == DialectConstants.types.int32.getCode()) {
                writer.writeInt(((Integer) value).intValue());
            } else if (typeCode == DialectConstants.types.uint8.getCode()) {
                // Unsigned types are widened so the written number is non-negative. For example,
                // byte -1 as uint8 is written as 255.
                writer.writeInt(((Byte) value).byteValue() & 0xFF);
            } else if (typeCode == DialectConstants.types.uint16.getCode()) {
                writer.writeInt(((Short) value).shortValue() & 0xFFFF);
            } else if (typeCode == DialectConstants.types.int64.getCode()) {
                writer.writeLong(((Long) value).longValue());
            } else if (typeCode == DialectConstants.types.uint32.getCode()) {
                writer.writeLong(((Integer) value).intValue() & 0xFFFFFFFFL);
            } else if (typeCode == DialectConstants.types.uint64.getCode()) {
                writer.writeLong(((Long) value).longValue());
            } else if (typeCode == DialectConstants.types.float32.getCode()) {
                // float32 is written as a double and narrowed back on read.
                writer.writeDouble(((Float) value).doubleValue());
            } else if (typeCode == DialectConstants.types.float64.getCode()) {
                writer.writeDouble(((Double) value).doubleValue());
            } else if (typeCode == DialectConstants.types.string.getCode()) {
                writer.writeString((String) value);
            } else if (typeCode == DialectConstants.types.bool.getCode()) {
                writer.writeBoolean(((Boolean) value).booleanValue());
            } else if (typeCode == DialectConstants.types.dateTime.getCode()) {
                DateTimeValue dtValue = (DateTimeValue) value;
                writer.writeShort(dtValue.getYear());
                writer.writeByte(dtValue.getMonth());
                writer.writeByte(dtValue.getDay());
                writer.writeByte(dtValue.getHour());
                writer.writeByte(dtValue.getMinute());
                writer.writeByte(dtValue.getSecond());
                writer.writeInt(dtValue.getNanos());
                writer.writeInt(dtValue.getZoneOffset());
                writer.writeByte(dtValue.getKind());
            } else if (typeCode == DialectConstants.types.decimal.getCode()) {
                BigDecimal bd = (BigDecimal) value;
                // Scale comes first, then the unscaled value's two's-complement bytes, which the
                // BigInteger constructor reads back.
                writer.writeInt(bd.scale());
                writer.writeBytes(bd.unscaledValue().toByteArray());
            } else if (typeCode == DialectConstants.types.binary.getCode()) {
                writer.writeBytes((byte[]) value);
            } else if (typeCode == DialectConstants.types.time.getCode()) {
                writer.writeString(((TimeValue) value).toString());
            } else {
                writer.writeString(value.toString());
            }
        }
    }

    private Row readRow(DataReader reader) throws Exception {
        int typeCode = reader.readInt();
        // A null row is read back as a null value with the written index, so -99 becomes the index
        // of a null value rather than a null row.
        if (typeCode == -1) {
            int subIndex = reader.readInt();
            return new IndexedValue2(null, subIndex, false);
        }
        if (typeCode == -2) {
            ValueBase wrapper = readValueType(reader);
            Row inner = readRow(reader);
            // A null inner value leaves the wrapper at its default.
            if (inner != null && !inner.isNull()) {
                wrapper.setValue(inner.getValue());
            }
            return wrapper;
        }
        int subIndex = reader.readInt();
        if (typeCode == DialectConstants.types.int8.getCode()) {
            return new IndexedValue2(Byte.valueOf((byte) reader.readInt()), subIndex, false);
        }
        if (typeCode == DialectConstants.types.int16.getCode()) {
            return new IndexedValue2(Short.valueOf((short) reader.readInt()), subIndex, false);
        }
        if (typeCode == DialectConstants.types.int32.getCode()) {
            return new IndexedValue2(Integer.valueOf(reader.readInt()), subIndex, false);
        }
        if (typeCode == DialectConstants.types.int64.getCode()) {
            return new IndexedValue2(Long.valueOf(reader.readLong()), subIndex, false);
        }
        if (typeCode == DialectConstants.types.float32.getCode()) {
            return new IndexedValue2(Float.valueOf((float) reader.readDouble()), subIndex, false);
        }
        if (typeCode == DialectConstants.types.float64.getCode()) {
            return new IndexedValue2(Double.valueOf(reader.readDouble()), subIndex, false);
        }
        if (typeCode == DialectConstants.types.string.getCode()) {
            return new IndexedValue2(reader.readString(), subIndex, false);
        }
        if (typeCode == DialectConstants.types.bool.getCode()) {
            return new IndexedValue2(Boolean.valueOf(reader.readBoolean()), subIndex, false);
        }

        if (typeCode == DialectConstants.types.dateTime.getCode()) {
            int y = reader.readLength();
            int mo = reader.readVarInt();
            int d = reader.readVarInt();
            int h = reader.readVarInt();
            int min = reader.readVarInt();
            int s = reader.readVarInt();
            // This field holds the written nanos. It is split into milliseconds and the
            // sub-millisecond rest, so 123456789 gives 123 ms and 456789 ns.
            int millis = reader.readInt();
            int zOffsetTotal = reader.readInt();
            // The zone offset is in seconds. For example, 19800 gives 5 hours, 30 minutes and 0
            // seconds.
            int zHours = zOffsetTotal / 3600;
            int zMinutes = (zOffsetTotal % 3600) / 60;
            int zSeconds = zOffsetTotal % 60;
            int fractAdjustment = reader.readVarInt();
            DateTimeValue dt;
            // Kind 1 rebuilds a date only, dropping the time fields.
            if (fractAdjustment == 1) {
                dt = new DateTimeValue(y, mo, d);
            } else {
                dt = new DateTimeValue(y, mo, d, h, min, s, millis / 1000000);
                dt.setSubMilliNanos(millis % 1000000);
            }
            dt.setZoneOffset(zHours, zMinutes, zSeconds);
            dt.setKind(fractAdjustment);
            return new IndexedValue2(dt, subIndex, false);
        }
        if (typeCode == DialectConstants.types.decimal.getCode()) {
            int scale = reader.readInt();
            byte[] magnitude = reader.readBytes();
            BigDecimal bigValue = new BigDecimal(new BigInteger(magnitude), scale);
            return new IndexedValue2(bigValue, subIndex, false);
        }

        if (typeCode == DialectConstants.types.binary.getCode()) {
            byte[] binaryData = reader.readBytes();
            return new IndexedValue2(binaryData, subIndex, false);
        }
        if (typeCode == DialectConstants.types.time.getCode()) {
            String timeStr = reader.readString();
            return new IndexedValue2(TimeValue.parse(timeStr), subIndex, false);
        }
        if (typeCode == DialectConstants.types.uint8.getCode()) {
            return new IndexedValue2(Byte.valueOf((byte) reader.readInt()), subIndex, false);
        }
        if (typeCode == DialectConstants.types.uint16.getCode()) {
            return new IndexedValue2(Short.valueOf((short) reader.readInt()), subIndex, false);
        }
        if (typeCode == DialectConstants.types.uint32.getCode()) {
            // uint32 was written as a non-negative long and is narrowed back to the int bit
            // pattern. For example, 4294967295 becomes -1.
            return new IndexedValue2(Integer.valueOf((int) reader.readLong()), subIndex, false);
        }
        if (typeCode == DialectConstants.types.uint64.getCode()) {
            return new IndexedValue2(Long.valueOf(reader.readLong()), subIndex, false);
        }
        // Any unknown code was written as the value's text, so it is read back as a string.
        String fallback = reader.readString();
        return new IndexedValue2(fallback, subIndex, false);
    }
}
