package app.calllog;

public class AppCore
	{
		public static AppCore instance = null;

		public static AppCore getInstance()
			{
				if (instance == null)
					instance = new AppCore();
				return instance;
			}
	}
