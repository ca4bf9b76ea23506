package cloud.alvelor.base.lunar.calendar;

import java.time.LocalDate;

/**
 * A solar term and its date
 * 节气及其日期
 *
 * @param term the term | 节气
 * @param date its date | 日期
 */
public record SolarTermInfo(SolarTerm term, LocalDate date) {
}
