package ashy.earl.player_normal.data;

import java.util.List;

/**
 * The lite player's play task: its schedules, each a kind and the sections it plays; a schedule
 * with a source plays that source's content instead of its own sections.
 */
public class ScheduleContainer {
    public static class Schedule {
        public final int kind;
        public final List<Section> sections;
        public final String source;

        public Schedule(int kind, List<Section> sections, String source) {
            this.kind = kind;
            this.sections = sections;
            this.source = source;
        }
    }

    public final List<Schedule> schedules;

    public ScheduleContainer(List<Schedule> schedules) {
        this.schedules = schedules;
    }
}
