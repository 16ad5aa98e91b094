package ashy.earl.player_normal.data;

import ashy.earl.common.json.JsonCodec;
import ashy.earl.common.json.JsonUtils;

import org.json.JSONObject;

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

    private static final JsonCodec<Schedule> SCHEDULE = new JsonCodec<Schedule>() {
        @Override
        public Schedule fromJson(JSONObject json) {
            return new Schedule(json.optInt("kind"), JsonUtils.parseList(json.optJSONArray("sections"), Section.CODEC),
                    json.isNull("source") ? null : json.optString("source"));
        }

        @Override
        public JSONObject toJson(Schedule schedule) {
            return null;
        }
    };

    public static final JsonCodec<ScheduleContainer> CODEC = new JsonCodec<ScheduleContainer>() {
        @Override
        public ScheduleContainer fromJson(JSONObject json) {
            return new ScheduleContainer(JsonUtils.parseList(json.optJSONArray("schedules"), SCHEDULE));
        }

        @Override
        public JSONObject toJson(ScheduleContainer container) {
            return null;
        }
    };
}
