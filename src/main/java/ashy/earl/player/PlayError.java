/*
 * Describes a playback failure as a value with an int type code, a message, an arbitrary payload
 * and a flag bitmask, where bit 1 means recoverable and bit 2 means silent. PlayErrorBuilder,
 * obtained from ofType or ofMessage, derives the flags from the type code and then passes its
 * fields to the constructor in build.
 */
package ashy.earl.player;

public class PlayError {
	public final int type;
	public final String message;
	public final Object payload;
	private final int flags;

	/**
	 * Maps a type code to a label used by toString; codes without a case yield "unknow-" plus the
	 * number, e.g. 7 gives "unknow-7".
	 */
	public static String typeName(int type) {
		switch (type) {
			case 1:
				return "not-cached";
			case 2:
				return "play-attr-error";
			case 3:
				return "stop-play-no-net";
			case 20:
				return "hk-camera-error";
			case 31:
				return "video-empty-url";
			case 32:
				return "video-play-error";
			case 50:
				return "web-load-failed";
			case 51:
				return "web-load-timeout";
			case 100:
				return "page-error";
			case 200:
				return "need-skip";
			default:
				return "unknow-" + type;
		}
	}

	public PlayError(int type, String message, Object payload, int flags) {
		this.type = type;
		this.message = message;
		this.payload = payload;
		this.flags = flags;
	}

	public boolean isRecoverable() {
		return (flags & 1) != 0;
	}

	public boolean isSilent() {
		return (flags & 2) != 0;
	}

	@Override
	public String toString() {
		return "{type:" + typeName(type) + ", msg:" + message + "}";
	}

	public static class PlayErrorBuilder {
		private final int type;
		private int flags;
		/**
		 * Defaults to an empty string, so a builder without setMessage still yields a non-null
		 * message.
		 */
		private String message = "";
		private Object payload;

		/**
		 * Flags are fixed here from the type alone: 100, 50, 51, 32 and 20 set the recoverable
		 * bit, 1 sets the silent bit, and every other code leaves flags at zero.
		 */
		public PlayErrorBuilder(int type) {
			this.type = type;
			switch (type) {
				case 100:
				case 50:
				case 51:
				case 32:
				case 20:
					flags |= 1; // recoverable
					break;
				case 1:
					flags |= 2; // silent
					break;
				default:
					break;
			}
		}

		public PlayErrorBuilder setMessage(String message) {
			this.message = message;
			return this;
		}

		public PlayErrorBuilder setPayload(Object payload) {
			this.payload = payload;
			return this;
		}

		public PlayError build() {
			return new PlayError(type, message, payload, flags);
		}
	}

	/**
	 * Uses type 2, so the resulting error has neither flag set.
	 */
	public static PlayErrorBuilder ofMessage(String message) {
		PlayErrorBuilder b = new PlayErrorBuilder(2);

		b.setMessage(message);
		return b;
	}

	public static PlayErrorBuilder ofType(int type) {
		return new PlayErrorBuilder(type);
	}

}
