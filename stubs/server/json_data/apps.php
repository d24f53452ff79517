{"data":[
 {"app_name":"Photo Frames","app_link":"https://apps.example/photo-frames","app_icon":"{base}/icons/1.png","account_link":"https://apps.example/developer"},
 {"app_name":"Music Maker","app_link":"https://apps.example/music-maker","app_icon":"{base}/icons/2.png","account_link":"https://apps.example/developer"},
 {"app_name":"Collage","app_link":"http://apps.example/collage","app_icon":"{base}/icons/3.png","account_link":"https://apps.example/developer"}
]}
