package by.peltelin.avlog;

import by.peltelin.util.Cp1251Properties;
import by.peltelin.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

/**
 * FileAppender с ежедневной ротацией лог-файлов. При смене даты текущий файл переименовывается в файл с датой в имени, а запись
 * продолжается в новый файл. Дата последней записи хранится в файле-метке, имя которого получается из имени основного файла.
 */

public class DateRollingFileAppender extends FileAppender implements ActivableAppenderIntf {
	/**
	 *__Объект файла-метки
	 */
	private File markFile = null;
	/**
	 * __кэш файла-метки
	 */
	private Cp1251Properties markProperties = null;
	/**
	 * __генератор форматированных дат
	 */
	protected SimpleDateFormat sdf = new SimpleDateFormat("-yyyy-MM-dd");
	/**
	 * Строка с форматированием генератора форматированных дат
	 */
	protected String dateFormat = "-yyyy-MM-dd";
	/**
	 * __последняя использованная дата.
	 */
	protected String lastDate = "";
	/**
	 * __последняя метка
	 */
	protected String lastMark = "";
	/**
	 * __кэш имени лог-файла с датой в имени, получаемый из имени оригинального файла лога.
	 */
	protected String lastDateFileName = "";
	/**
	 * Позиция точки разделения расширения файла от его основного имени
	 */
	protected int fileNameDotPos = -1;
	/**
	 * основное имя файла без расширения
	 */
	protected String fileNamePart1;
	/**
	 * расширение файла
	 */
	protected String fileNamePart2;
	/**
	 * Активен ли файлохранитель в данный момент. По умолчанию - да
	 */
	private boolean active = true;

	/**
	 * Конструктор по умолчанию
	 */
	public DateRollingFileAppender() {
		super();
		AvLogControlCenter.instance.addFileAppender(this);
	}

	/** Конструктор с сохранением в файл {@see #FileAppender(Layout, String)} Помимо него регистрируется в контрольном центре */
	public DateRollingFileAppender(Layout layout, String filename) throws IOException {
		super(layout, filename);
		AvLogControlCenter.instance.addFileAppender(this);
	}

	/** Конструктор с сохранением в файл {@see #FileAppender(Layout, String, boolean)} Помимо него регистрируется в контрольном центре */
	public DateRollingFileAppender(Layout layout, String filename, boolean append) throws IOException {
		super(layout, filename, append);
		AvLogControlCenter.instance.addFileAppender(this);
	}

	/**
	 * Закрытие с удалением себя из контрольного центра
	 */
	@Override
	public void close() {
		synchronized (this) {
			closeFile();
			closed = true;
			notifyAll();
		}
		AvLogControlCenter.instance.removeFileAppender(this);
	}

	/**
	 * @return Активен ли файлохранитель в данный момент.
	 */
	@Override
	public boolean isActive() {
		return active;
	}

	/**
	 * Установить активность файлохранителя. При деактивации файл закрывается, а запись не выполняется до активации.
	 *
	 * @param active Установить активность файлохранителя.
	 * @throws IOException Ошибка работы с файлом
	 */
	@Override
	public void setActive(boolean active) throws IOException {
		boolean wasActive = this.active;
		this.active = active;
		if (!this.active) {
			closeFile();
		} else if (!wasActive && fileName != null) {
			setFile(fileName, true, bufferedIO, bufferSize);
		}
	}

	/**
	 * Получить объект файла-метки, по имени {@see #generateMarkFileName(String)}. Файл-метка хранит дату последней записи, по ней
	 * определяется необходимость ротации.
	 *
	 * @return Объект файла-метки
	 */
	protected File generateMarkFile() {
		if (markFile == null) {
			markFile = new File(generateMarkFileName(getFile()));
		}
		return markFile;
	}

	/**
	 * @return Имя файла-метки, генерируемое по принципу: Имя файла лога + ".mark". Расширяющий класс может заместить системную генерируемую
	 *         функцию.
	 */
	protected String generateMarkFileName(String filename) {
		return filename + ".mark";
	}

	/**
	 * Преобразование основного имени лог-файла в имя файла, содержащее какую-нибудь дату. Как с учётом расширения (но с поиском последнего
	 * разделительного), так и без него. Расширяющий класс может заместить системную генерируемую функцию.
	 *
	 * @param filename Основное имя лог-файла
	 * @param date дата и время с миллисекундами
	 * @return Имя лог-файла с учетом даты
	 */
	protected String generateRealFileName(String filename, Date date) {
		if (fileNameDotPos < 0) {
			fileNameDotPos = filename.lastIndexOf(".");
			fileNamePart1 = null;
		}
		if (fileNamePart1 == null) {
			if (fileNameDotPos >= 0) {
				fileNamePart1 = filename.substring(0, fileNameDotPos);
				fileNamePart2 = filename.substring(fileNameDotPos);
			} else {
				fileNamePart1 = filename;
				fileNamePart2 = null;
			}
		}
		String dfn = sdf.format(date);
		lastDate = dfn;
		String rfn;
		if (fileNameDotPos >= 0) {
			rfn = fileNamePart1 + dfn + fileNamePart2;
		} else {
			rfn = fileNamePart1 + dfn + ".log";
		}
		return rfn;
	}

	/**
	 * Преобразование основного имени лог-файла в имя файла, содержащее какую-нибудь дату. Как с учётом расширения (но с поиском последнего
	 * разделительного), так и без него. Расширяющий класс может заместить системную генерируемую функцию.
	 *
	 * @param filename Основное имя лог-файла
	 * @param lastDate Отформатированная строка с датой для подстановки в имя
	 * @return Имя лог-файла с учетом даты
	 */
	protected String generateRealFileName(String filename, String lastDate) {
		if (fileNameDotPos < 0) {
			fileNameDotPos = filename.lastIndexOf(".");
			fileNamePart1 = null;
		}
		if (fileNamePart1 == null) {
			if (fileNameDotPos >= 0) {
				fileNamePart1 = filename.substring(0, fileNameDotPos);
				fileNamePart2 = filename.substring(fileNameDotPos);
			} else {
				fileNamePart1 = filename;
				fileNamePart2 = null;
			}
		}
		String rfn;
		if (fileNameDotPos >= 0) {
			rfn = fileNamePart1 + lastDate + fileNamePart2;
		} else {
			rfn = fileNamePart1 + lastDate + ".log";
		}
		return rfn;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	/**
	 * Проверка по файлу-метке. Файл-метка читается один раз; после проверки в него сохраняется текущая дата.
	 *
	 * @return Нужна ли ротация: дата в файле-метке отличается от текущей
	 */
	protected boolean isMarked(String d) {
		try {
			if (markProperties != null) {
				return false;
			}
			try {
				File f = generateMarkFile();
				if (f.exists()) {
					markProperties = Utilities.loadProperties(generateMarkFile());
					lastMark = markProperties.getProperty("last");
				} else {
					lastMark = null;
				}
			} catch (IOException e) {
				lastMark = null;
			}
			if (lastMark == null) {
				return false;
			}
			boolean haveToRoll = !d.equals(lastMark);
			if (haveToRoll) {
				lastDateFileName = generateRealFileName(getFile(), lastMark);
			}
			return haveToRoll;
		} finally {
			saveMark(d);
		}
	}

	/**
	 * Выполнить ротацию: текущий файл переименовывается в файл с датой, запись продолжается в новый файл. Если старый файл с датой удалить
	 * не удалось, ротация не выполняется.
	 */
	public void rollOver() {
		boolean renameSucceeded = true;
		/*
		 * If the Files exists then delete it. If it exists and can't be deleted then no sense to continue.
		 */
		File file = new File(lastDateFileName);
		if (file.exists()) {
			renameSucceeded = file.delete();
		}
		/*
		 * We only continue if the old file can be deleted. NOTE - enhanced with renaming to current fileName
		 */
		if (renameSucceeded) {
			closeFile(); // keep windows happy.
			File target = new File(fileName);
			renameSucceeded = target.renameTo(file);
			try {
				setFile(fileName, !renameSucceeded, bufferedIO, bufferSize);
			} catch (IOException e) {
				LogLog.error("setFile(" + fileName + ", true) call failed.", e);
			}
			lastDateFileName = generateRealFileName(fileName, new Date());
		}
	}

	/**
	 * Сохранить новую дату в файл-метку. Ошибки сохранения игнорируются.
	 */
	protected void saveMark(String d) {
		if (lastMark == null || !lastMark.equals(d)) {
			if (markProperties == null) {
				markProperties = new Cp1251Properties();
			}
			markProperties.put("last", d);
			try {
				Utilities.forceSaveProperties(markProperties, generateMarkFile(), "AvLog mark for " + getFile());
				lastMark = d;
			} catch (IOException e) {
			}
		}
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
		sdf = new SimpleDateFormat(dateFormat);
	}

	/**
	 * Установить имя лог-файла. Сбрасывание позиции файла рассчитываемых имён ибо оно уже не будет действующим
	 */
	@Override
	public void setFile(String file) {
		super.setFile(file);
		fileNameDotPos = -1;
		fileNamePart1 = null;
	}

	@Override
	public synchronized void setFile(String fileName, boolean append, boolean bufferedIO, int bufferSize) throws IOException {
		lastDateFileName = generateRealFileName(fileName, new Date());
		super.setFile(fileName, append, this.bufferedIO, this.bufferSize);
		fileNameDotPos = -1;
		fileNamePart1 = null;
	}

	@Override
	protected void subAppend(LoggingEvent event) {
		if (!closed && isActive() && isAsSevereAsThreshold(event.getLevel())) {
			if ((fileName != null) && (qw != null)) {
				String d = sdf.format(new Date());
				if (isMarked(d)) {
					rollOver();
				} else if (!lastDate.equals(d)) {
					rollOver();
				}
			}
			super.subAppend(event);
		}
	}
}
