{"data": {"tab2": 1, "setting_ntbox": 1}}
