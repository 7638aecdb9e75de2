{"result": 0, "data": [{"is_open": 1, "app_packge": [{"name": "All"}], "img": "http://ibox.example/ibox/banner/compass.png", "package": "com.example.compass", "click_type": 0}]}
