/*
 * Writes rows to local Parquet files and reads them back, building the Parquet schema from a
 * DataSet RowMeta and a RowMeta from a file schema. Every write opens the file through openWriter
 * in overwrite mode and converts each row with toGroup against the schema from toSchema; reads go
 * through readRows, which decodes each record with toValues. append and readAsDataSet combine
 * these, and setFileDelete pairs FileInfoHelper's marking of records with removal of their files.
 * Columns are positional throughout: value i always goes to schema field i.
 */
package kd.fi.cal.common.file.parquet.helper;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.parquet.ParquetReadOptions;
import org.apache.parquet.column.page.PageReadStore;
import org.apache.parquet.conf.PlainParquetConfiguration;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.SimpleGroup;
import org.apache.parquet.example.data.simple.convert.GroupRecordConverter;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.ParquetFileWriter;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.example.ExampleParquetWriter;
import org.apache.parquet.io.ColumnIOFactory;
import org.apache.parquet.io.LocalInputFile;
import org.apache.parquet.io.LocalOutputFile;
import org.apache.parquet.io.RecordReader;
import org.apache.parquet.io.api.Binary;
import org.apache.parquet.schema.LogicalTypeAnnotation;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.PrimitiveType.PrimitiveTypeName;
import org.apache.parquet.schema.Types;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.cal.common.file.parquet.fileinfo.FileInfoDTO;
import kd.fi.cal.common.file.parquet.fileinfo.FileInfoQuery;

/**
 * 业务数据的 Parquet 文件读写：列名、列类型取自 DataSet 的行元数据。
 * 文件位置为文件信息的 filepath 加 fileName（未给文件名时 filepath 即完整路径）。
 */
public class FileHelper {

	/** 金额、数量列的小数位，与核算表的 decimal(23,10) 一致 */
	private static final int DECIMAL_SCALE = 10;

	private FileHelper() {
	}

	/**
	 * Iterating the DataSet consumes it; the values buffer is reused for every row, which works
	 * because toGroup copies each value into a new Group before the next row is read.
	 */
	public static void write(DataSet dataSet, FileInfoDTO fileInfo) throws IOException {
		RowMeta rowMeta = dataSet.getRowMeta();
		MessageType schema = toSchema(rowMeta);
		try (ParquetWriter<Group> writer = openWriter(getPath(fileInfo), schema)) {
			Object[] values = new Object[rowMeta.getFieldCount()];
			for (Row row : dataSet) {
				for (int i = 0; i < values.length; i++) {
					values[i] = row.get(i);
				}
				writer.write(toGroup(values, schema));
			}
		}
	}

	public static void write(List<Object[]> rows, FileInfoDTO fileInfo, RowMeta rowMeta) throws IOException {
		MessageType schema = toSchema(rowMeta);
		try (ParquetWriter<Group> writer = openWriter(getPath(fileInfo), schema)) {
			for (Object[] row : rows) {
				writer.write(toGroup(row, schema));
			}
		}
	}

	/** 在文件已有的行后追加行（Parquet 文件不能原地追加，按原行加新行重写），返回文件信息 id */
	public static long append(List<Object[]> rows, FileInfoDTO fileInfo, RowMeta rowMeta) throws IOException {
		Path path = getPath(fileInfo);
		List<Object[]> allRows = new ArrayList<>();
		// A missing file counts as having no rows, so the first append simply creates it.
		if (Files.exists(path)) {
			readRows(path, allRows);
		}
		allRows.addAll(rows);
		// The whole file is rewritten, so cost grows with the existing row count, and old rows are
		// written under the new rowMeta's schema.
		write(allRows, fileInfo, rowMeta);
		return fileInfo.getId();
	}

	/** 读出文件的全部行；rowMeta 为 null 时按文件的列名、列类型 */
	public static DataSet readAsDataSet(String filePath, RowMeta rowMeta) throws IOException {
		List<Object[]> rows = new ArrayList<>();
		MessageType schema = readRows(Paths.get(filePath), rows);
		// A supplied rowMeta is used as given; the row values are still those decoded from the
		// file's own schema.
		return Algo.create(FileHelper.class.getName()).createDataSet(rows, rowMeta != null ? rowMeta : toRowMeta(schema));
	}

	/** 符合条件的文件信息标记为已删除，并删除其文件 */
	public static void setFileDelete(FileInfoQuery query) {
		// Records are marked and saved first; each returned record then gives the path of the file
		// to remove.
		for (FileInfoDTO fileInfo : FileInfoHelper.setDeleted(query)) {
			new File(getPath(fileInfo).toString()).delete();
		}
	}

	private static Path getPath(FileInfoDTO fileInfo) {
		String fileName = fileInfo.getFileName();
		// The parts are joined as plain strings with nothing added between them, e.g. "/data/cal/"
		// + "a.parquet"; a null fileName means filepath already holds the full path.
		return Paths.get(fileName == null ? fileInfo.getFilepath() : fileInfo.getFilepath() + fileName);
	}

	private static ParquetWriter<Group> openWriter(Path path, MessageType schema) throws IOException {
		// Missing parent directories are created; a bare file name has no parent and resolves
		// against the working directory.
		if (path.getParent() != null) {
			Files.createDirectories(path.getParent());
		}
		// PlainParquetConfiguration needs no Hadoop Configuration, and OVERWRITE replaces an
		// existing file instead of failing.
		return ExampleParquetWriter.builder(new LocalOutputFile(path)).withConf(new PlainParquetConfiguration())
				.withType(schema).withWriteMode(ParquetFileWriter.Mode.OVERWRITE).build();
	}

	private static MessageType toSchema(RowMeta rowMeta) {
		Types.MessageTypeBuilder builder = Types.buildMessage();
		// Every column is optional, so a null value can be left out of a record.
		for (Field field : rowMeta.getFields()) {
			DataType type = field.getDataType();
			if (DataType.LongType.equals(type)) {
				builder.optional(PrimitiveTypeName.INT64).named(field.getName());
			} else if (DataType.IntegerType.equals(type)) {
				builder.optional(PrimitiveTypeName.INT32).named(field.getName());
			} else if (DataType.BooleanType.equals(type)) {
				builder.optional(PrimitiveTypeName.BOOLEAN).named(field.getName());
			} else if (DataType.DateType.equals(type)) {
				// Dates become INT64 millisecond timestamps marked as UTC-adjusted; readers
				// recognise them by the presence of any logical annotation on an INT64 column.
				builder.optional(PrimitiveTypeName.INT64)
						.as(LogicalTypeAnnotation.timestampType(true, LogicalTypeAnnotation.TimeUnit.MILLIS)).named(field.getName());
			} else if (DataType.BigDecimalType.equals(type)) {
				// Decimals are stored as unscaled big-endian bytes with scale DECIMAL_SCALE and
				// precision 38.
				builder.optional(PrimitiveTypeName.BINARY)
						.as(LogicalTypeAnnotation.decimalType(DECIMAL_SCALE, 38)).named(field.getName());
			} else {
				// Every other type, strings included, is written as the UTF-8 text of the value's
				// toString.
				builder.optional(PrimitiveTypeName.BINARY).as(LogicalTypeAnnotation.stringType()).named(field.getName());
			}
		}
		return builder.named("row");
	}

	private static RowMeta toRowMeta(MessageType schema) {
		Field[] fields = new Field[schema.getFieldCount()];
		for (int i = 0; i < fields.length; i++) {
			PrimitiveType column = schema.getType(i).asPrimitiveType();
			DataType type;
			switch (column.getPrimitiveTypeName()) {
				case INT64:
					// An INT64 with any logical annotation maps to DateType, matching how toSchema
					// marks dates.
					type = column.getLogicalTypeAnnotation() == null ? DataType.LongType : DataType.DateType;
					break;
				case INT32:
					type = DataType.IntegerType;
					break;
				case BOOLEAN:
					type = DataType.BooleanType;
					break;
				default:
					type = isDecimal(column) ? DataType.BigDecimalType : DataType.StringType;
			}
			fields[i] = new Field(column.getName(), type);
		}
		return new RowMeta(fields);
	}

	private static boolean isDecimal(PrimitiveType column) {
		return column.getLogicalTypeAnnotation() instanceof LogicalTypeAnnotation.DecimalLogicalTypeAnnotation;
	}

	private static Group toGroup(Object[] values, MessageType schema) {
		Group group = new SimpleGroup(schema);
		for (int i = 0; i < values.length; i++) {
			Object value = values[i];
			// A null is skipped, leaving the optional field empty; toValues reads that back as
			// null.
			if (value == null) {
				continue;
			}
			PrimitiveType column = schema.getType(i).asPrimitiveType();
			switch (column.getPrimitiveTypeName()) {
				case INT64:
					// An INT64 column takes either a Date, stored as epoch milliseconds, or any
					// Number narrowed with longValue.
					group.add(i, value instanceof Date ? ((Date) value).getTime() : ((Number) value).longValue());
					break;
				case INT32:
					group.add(i, ((Number) value).intValue());
					break;
				case BOOLEAN:
					group.add(i, (Boolean) value);
					break;
				default:
					if (isDecimal(column)) {
						// Non-BigDecimal values are parsed from their string form, so a Double or
						// a String such as "1.5" is accepted.
						BigDecimal decimal = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
						// Rounding to scale 10 with HALF_UP gives every stored number one scale,
						// e.g. 1.5 becomes unscaled 15000000000, and 0.12345678905 rounds to
						// 0.1234567891.
						group.add(i, Binary.fromConstantByteArray(
								decimal.setScale(DECIMAL_SCALE, RoundingMode.HALF_UP).unscaledValue().toByteArray()));
					} else {
						group.add(i, value.toString());
					}
			}
		}
		return group;
	}

	/** 读出文件的行加到 rows，返回文件的列结构 */
	private static MessageType readRows(Path path, List<Object[]> rows) throws IOException {
		try (ParquetFileReader reader = ParquetFileReader.open(new LocalInputFile(path),
				ParquetReadOptions.builder(new PlainParquetConfiguration()).build())) {
			MessageType schema = reader.getFooter().getFileMetaData().getSchema();
			PageReadStore pages;
			// Rows are read one row group at a time; each group needs its own record reader
			// because the reader is bound to that group's pages.
			while ((pages = reader.readNextRowGroup()) != null) {
				RecordReader<Group> records = new ColumnIOFactory().getColumnIO(schema)
						.getRecordReader(pages, new GroupRecordConverter(schema));
				for (long r = 0; r < pages.getRowCount(); r++) {
					rows.add(toValues(records.read(), schema));
				}
			}
			return schema;
		}
	}

	private static Object[] toValues(Group group, MessageType schema) {
		Object[] values = new Object[schema.getFieldCount()];
		for (int i = 0; i < values.length; i++) {
			// A repetition count of zero means the optional field was absent, so the slot stays
			// null.
			if (group.getFieldRepetitionCount(i) == 0) {
				continue;
			}
			PrimitiveType column = schema.getType(i).asPrimitiveType();
			switch (column.getPrimitiveTypeName()) {
				case INT64:
					long value = group.getLong(i, 0);
					// Annotated INT64 values come back as Timestamp, unannotated ones as a boxed
					// Long.
					values[i] = column.getLogicalTypeAnnotation() == null ? (Object) value : new Timestamp(value);
					break;
				case INT32:
					values[i] = group.getInteger(i, 0);
					break;
				case BOOLEAN:
					values[i] = group.getBoolean(i, 0);
					break;
				default:
					values[i] = isDecimal(column)
							? new BigDecimal(new BigInteger(group.getBinary(i, 0).getBytes()), DECIMAL_SCALE)
							: group.getString(i, 0);
			}
		}
		return values;
	}
}
